package jp.zalrevia.pdftable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class PdfTableBuilderTest {

	static final String TABLE = "<table cols=\"1\"><tr><td>表</td></tr></table>";

	static Element parse(String aXml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(aXml))).getDocumentElement();
	}

	// PdfTableTest1/2と同じ手順でPDFを作る
	static PdfReader build(String aXml, HashMap<String,String> aData) throws Exception {
		PdfTableBuilder builder = new PdfTableBuilder();
		builder.setTemplate(parse(aXml));
		builder.setData(aData);
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		builder.setOutputStream(lOut);
		builder.process();
		return new PdfReader(lOut.toByteArray());
	}

	@Test
	public void pageSize() throws Exception {
		Rectangle lA4L = build("<document size=\"A4L\">" + TABLE + "</document>", new HashMap<String,String>()).getPageSize(1);
		assertEquals(841.9f, lA4L.getWidth(), 0.1f);
		assertEquals(595.3f, lA4L.getHeight(), 0.1f);
		Rectangle lFree = build("<document size=\"100mm 72pt\" margin=\"5mm 5mm 5mm 5mm\">" + TABLE + "</document>", new HashMap<String,String>()).getPageSize(1);
		assertEquals(283.5f, lFree.getWidth(), 0.1f);
		assertEquals(72f, lFree.getHeight(), 0.1f);
	}

	@Test
	public void cells() throws Exception {
		HashMap<String,String> lData = new HashMap<String,String>();
		lData.put("name", "差替");
		PdfReader lReader = build("<document><table cols=\"3\">"
				+ "<tr><td colspan=\"2\">見出し</td><td rowspan=\"2\">縦</td></tr>"
				+ "<tr><td id=\"name\">元</td><td id=\"none\">そのまま</td></tr>"
				+ "<tr><td>一行目\\n二行目</td><td font-family=\"ゴシック\">右</td><td character-spacing=\"2pt\">端</td></tr>"
				+ "</table></document>", lData);
		// 行の1・2列目を覆うcolspanと、次の行の3列目も覆うrowspan
		assertEquals("見出し 縦\n差替 そのまま\n一行目 右 端\n二行目", PdfTextExtractor.getTextFromPage(lReader, 1));
		assertTrue(new String(lReader.getPageContent(1), "ISO-8859-1").contains("2 Tc"));
	}

	@Test
	public void errors() throws Exception {
		HashMap<String,String> lData = new HashMap<String,String>();
		assertThrows(IllegalArgumentException.class, () -> build("<document size=\"B5\">" + TABLE + "</document>", lData));
		assertThrows(IllegalArgumentException.class, () -> build("<document margin=\"5mm 5mm\">" + TABLE + "</document>", lData));
		assertThrows(IllegalStateException.class, () -> build("<document><table><tr><td>表</td></tr></table></document>", lData));
		assertThrows(IllegalStateException.class, () -> build("<document><table cols=\"3\" widths=\"1 1\"><tr><td>表</td></tr></table></document>", lData));
		assertThrows(IllegalArgumentException.class, () -> build("<document><table cols=\"1\" font-family=\"丸ゴシック\"><tr><td>表</td></tr></table></document>", lData));
		assertThrows(IllegalArgumentException.class, () -> build("<document><table cols=\"1\"><tr font-color=\"purple\"><td>表</td></tr></table></document>", lData));
		assertThrows(IllegalArgumentException.class, () -> build("<document><table cols=\"1\"><tr><td padding=\"3\">表</td></tr></table></document>", lData));
	}
}
