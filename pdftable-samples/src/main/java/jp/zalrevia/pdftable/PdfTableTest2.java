/*
 * Reads the Sample2.xml template and the UTF-8 file data.txt, turns them into a data map of
 * invoice values, and has PdfTableBuilder merge both into Sample2.pdf. The first text line becomes
 * the client name with 様 appended, and each later tab-separated line adds one numbered row.
 */
package jp.zalrevia.pdftable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class PdfTableTest2 {

	public static void main(String[] args) {
		NumberFormat currFormat = NumberFormat.getCurrencyInstance();
		NumberFormat numFormat = NumberFormat.getInstance();
		PdfTableBuilder pdfTable = new PdfTableBuilder();
		
		try {
			//JAXPを使ってXMLを読み込む
			File xmlFile = new File("Sample2.xml");
			Element template = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(xmlFile).getDocumentElement();
			pdfTable.setTemplate(template);
			
			//テキストファイルを読み込んでテンプレートに注入するデータを作る
			HashMap<String,String> data = new HashMap<String,String>();
			FileInputStream inStream = new FileInputStream("data.txt");
			InputStreamReader inStreamReader = new InputStreamReader(inStream,"utf-8");
			BufferedReader reader = new BufferedReader(inStreamReader);
			int sum = 0;
			// Row keys start at 1, so the first item line fills item1, price1, qty1 and amount1.
			int cnt = 1;
			data.put("client-name",reader.readLine()+"様");
			while(true){
				String s = reader.readLine();
				// readLine returns null at end of file, which ends the loop.
				if(s == null) break;
				// For example, "pen\t120\t3" gives item1=pen, price1=120, qty1=3 and amount1=360,
				// and it adds 360 to sum.
				String[] arr = s.split("\t");
				data.put("item" + cnt,arr[0]);
				data.put("price" + cnt,numFormat.format(Integer.parseInt(arr[1])));
				data.put("qty" + cnt,numFormat.format(Integer.parseInt(arr[2])));
				int amount = Integer.parseInt(arr[1]) * Integer.parseInt(arr[2]);
				data.put("amount" + cnt,numFormat.format(amount));
				sum += amount;
				cnt++;
			}
			// With sum 360, tax is formatted from 18.0 and total from 378.0, a 5% rate applied to
			// the integer sum.
			data.put("sum",currFormat.format(sum));
			data.put("tax",currFormat.format(sum * 0.05));
			data.put("total",currFormat.format(sum * 1.05));
			
			reader.close();
			inStreamReader.close();
			inStream.close();
			
			pdfTable.setData(data);
			
			OutputStream out = new FileOutputStream("Sample2.pdf");
			pdfTable.setOutputStream(out);

			//テンプレートとデータをMergeさせてPDFを作る
			pdfTable.process();
			
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace(); 
		}
	}

}
