package jp.zalrevia.pdftable;

import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.Locale;

import org.junit.Test;

/**
 * 作業ディレクトリpdftable-samplesでmainを実行し、書き出されたPDFの文字を調べる。
 */
public class SampleProgramsTest {

	static String run(String aPdf, Runnable aMain) throws Exception {
		new File(aPdf).delete();
		aMain.run();
		return PdfTextExtractor.getTextFromPage(new PdfReader(aPdf), 1);
	}

	@Test
	public void sample1() throws Exception {
		String lText = run("Sample1.pdf", () -> PdfTableTest1.main(new String[0]));
		assertTrue(lText, lText.contains("テスト"));
	}

	@Test
	public void sample2() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		String lText = run("Sample2.pdf", () -> PdfTableTest2.main(new String[0]));
		// data.txt: 120×10, 80×25, 350×4
		for ( String lExpected : new String[]{ "山田商店様", "1,200", "2,000", "1,400", "￥4,600", "￥230", "￥4,830" } ){
			assertTrue(lText, lText.contains(lExpected));
		}
	}
}
