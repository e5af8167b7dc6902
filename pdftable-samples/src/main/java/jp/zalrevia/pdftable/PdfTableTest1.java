/*
 * Builds Sample1.pdf from the template in Sample1.xml by giving a PdfTableBuilder the parsed root
 * element, a one-entry data map and an output stream, then calling process; parse or I/O failures
 * are only printed.
 */
package jp.zalrevia.pdftable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PdfTableTest1 {

	public static void main(String[] args) {
		try {
			PdfTableBuilder builder = new PdfTableBuilder();

			File xmlFile = new File("Sample1.xml");
			builder.setTemplate(DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(xmlFile).getDocumentElement());

			HashMap<String, String> data = new HashMap<String, String>();
			// The key "last-cell" is the only value supplied to the template.
			data.put("last-cell","テスト");
			
			builder.setData(data);

			builder.setOutputStream(new FileOutputStream("Sample1.pdf"));
			
			builder.process();

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace(); 
		}
	}

}
