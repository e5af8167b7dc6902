/*
 * Builds a PDF of one or more bordered tables from a DOM template element with iText, taking cell
 * text from the template or from an id-to-value map. Callers set the output stream, the data map
 * and the template (setTemplate also sizes the page and margins), then call process. process opens
 * the shared Document and walks every table, tr and td. For each table it keeps an occupancy grid
 * so colspan and rowspan cells land in the right column, and it gives each cell an inner or outer
 * border width by its position. The inner Cell class then stacks table, row and cell attributes
 * into styling. Lengths written in "mm" or "pt" go through getSize, and colors go through
 * getColor.
 */
package jp.zalrevia.pdftable;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PdfTableBuilder {
	OutputStream fOutputStream; // 出力先のストリーム
	HashMap<String,String> fData; // テンプレートに適用するデータ
	Element fTemplate; // テンプレートの内容
	
	// Documentは１個だけ作成
	Document fDocument;

	// テーブル単位のdefault要素
	HashMap<String,String> fTableDefault;
	// 行単位のdefault要素
	HashMap<String,String> fRowDefault;
	
	// 日本語フォント
	BaseFont bfMincho;
	BaseFont bfGothic;
	
	
	/**
	 * Makes one A4 Document with 15mm margins, about 42.52pt each, plus the two Japanese CID fonts
	 * with the UniJIS-UCS2-H encoding, not embedded. If font creation throws, the exception is
	 * only printed and the font fields stay null.
	 */
	public PdfTableBuilder(){
		try {
			fDocument = new Document(PageSize.A4, getSize("15mm"), getSize("15mm"), getSize("15mm"), getSize("15mm"));
			bfMincho = BaseFont.createFont("HeiseiMin-W3", "UniJIS-UCS2-H", false);
			bfGothic = BaseFont.createFont("HeiseiKakuGo-W5", "UniJIS-UCS2-H", false);
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 出力先のストリームをセットする。
	 * @param aOutputStream
	 */
	public void setOutputStream(OutputStream aOutputStream){
		fOutputStream = aOutputStream;
	}
	
	
	/**
	 * テンプレートに適用するデータをセットする。
	 * id ->値 のmap
	 */
	public void setData(HashMap<String, String> aData){
		fData = aData;
	}
	
	
	/**
	 * テンプレートの内容をセットする。
	 */
	public void setTemplate(Element aTemplate){
		// Must be called before process, which reads fTemplate for its tables.
		fTemplate = aTemplate;
		
		// ドキュメントサイズと余白
		String lSize = fTemplate.getAttribute("size");
		// An empty or "A4P" size keeps the constructor's A4 portrait page. "A4L" swaps the sides
		// to 297x210mm, about 841.89x595.28pt.
		if ( lSize.equals("") || lSize.equals("A4P") ){
			// A4縦
		} else if ( lSize.equals("A4L") ){
			// A4横
			fDocument.setPageSize(new Rectangle(getSize("297mm"), getSize("210mm")));
		} else if ( lSize.equals("洋0") ){
			// 一応指定可能にしておく
			fDocument.setPageSize(new Rectangle(getSize("230mm"), getSize("120mm")));
		} else {
			// 数値での指定
			String[] lToken = lSize.split(" ");
			// A custom size is "width height" separated by one space, for example "100mm 50pt". A
			// doubled space yields an empty token, so the count no longer matches and the size is
			// rejected.
			if ( lToken.length == 2 ){
				fDocument.setPageSize(new Rectangle(getSize(lToken[0]), getSize(lToken[1])));
			} else {
				throw new IllegalArgumentException("not supported size:" + lSize);
			}
		}
		// margin
		String lMargin = fTemplate.getAttribute("margin");
		// Margin tokens run left, right, top, bottom, matching the argument order of
		// Document.setMargins. Without the attribute the 15mm defaults stay.
		if ( !lMargin.equals("")){
			String[] lToken = lMargin.split(" ");
			if ( lToken.length == 4 ){
				fDocument.setMargins(getSize(lToken[0]), getSize(lToken[1]), getSize(lToken[2]), getSize(lToken[3]));
			} else {
				throw new IllegalArgumentException("document margin setting must be: Lmm Rmm Tmm Bmm");
			}
		}
	}
	
	
	/**
	 * PDFデータを生成する。
	 */
	public void process(){
		// The PdfWriter binds the document to fOutputStream and must exist before open. The stream
		// and template must both be set first.
		try {
			// PdfWriterは出力ごとに必要
			PdfWriter.getInstance(fDocument, fOutputStream);

			fDocument.open();

			// テーブルを表示
			NodeList lTables = fTemplate.getElementsByTagName("table");
			// table要素の数だけ繰り返し
			for ( int t = 0; t < lTables.getLength(); t++){
				
				Element iTable = (Element)lTables.item(t);
				String lCols = iTable.getAttribute("cols");
				if ( lCols.equals("") ){
					throw new IllegalStateException("cols not specified");
				}
				
				// A value that is not an integer throws NumberFormatException.
				int colCnt = Integer.parseInt(lCols);
				PdfPTable lPdfTable = new PdfPTable(colCnt);
								
				// 罫線
				float outerBorder = getSize("0.2mm"); // デフォルトは0.2mm								
				float innerBorder = getSize("0.2mm"); // デフォルトは0.2mm
				String lOBorder = iTable.getAttribute("outer-border-width");
				if ( !lOBorder.equals("") ){
					outerBorder = getSize(lOBorder);
				}
				String lIBorder = iTable.getAttribute("inner-border-width");
				if ( !lIBorder.equals("") ){
					innerBorder = getSize(lIBorder);
				}

				// table-margin
				String lMarginTop = iTable.getAttribute("margin-top");
				if ( !lMarginTop.equals("") ){
					lPdfTable.setSpacingBefore(getSize(lMarginTop));
				}
				String lMarginBottom = iTable.getAttribute("margin-bottom");
				if ( !lMarginBottom.equals("") ){
					lPdfTable.setSpacingAfter(getSize(lMarginBottom));
				}
				
				// 列の幅
				String lWidth = iTable.getAttribute("widths");
				// Widths are relative integers, one per column. For example "1 1 2" on three
				// columns gives 25%, 25% and 50%.
				if ( !lWidth.equals("") ){
					// "1 1 2 5 5 1"のような形式
					String[] lToken = lWidth.split(" ");
					int[] ilWidth = new int[lToken.length];
					for ( int s = 0; s < lToken.length; s++){
						ilWidth[s] = Integer.parseInt(lToken[s]);
					}
					lPdfTable.setWidths(ilWidth);
				}
				
				
				// tableのattributeをデフォルトとして
				fTableDefault = new HashMap<String,String>();				
				// Every table attribute, including cols and widths, is copied here and later
				// merged into each cell. Only keys that setAttributes recognizes have any effect
				// there.
				NamedNodeMap lTableAttr = iTable.getAttributes();
				for ( int a = 0; a < lTableAttr.getLength(); a++ ){
					Node iAttr = lTableAttr.item(a); // その時の要素をひとつ取り出す
					fTableDefault.put(iAttr.getNodeName(), iAttr.getNodeValue());									
				}

				
				// 行のループ
				NodeList lTr = iTable.getElementsByTagName("tr");
				// rowCnt sizes the occupancy grid and decides which cells touch the bottom edge.
				int rowCnt = lTr.getLength(); // 行数
				// colspan/rowspanを考慮した配列
				boolean[][] lUsed = new boolean[rowCnt][colCnt];
				
				// 最初の行
				boolean aFirstRow = true;
				// The grid marks a position true once a cell, or an earlier cell's rowspan or
				// colspan, covers it.
				for ( int r = 0; r < rowCnt; r++){
					// 行
					Element iTr = (Element)lTr.item(r);
					
					// trのattributeをデフォルトとして
					fRowDefault = new HashMap<String,String>();
					NamedNodeMap lAttr = iTr.getAttributes();
					for ( int a = 0; a < lAttr.getLength(); a++ ){
						Node iAttr = lAttr.item(a); // その時の要素をひとつ取り出す
						fRowDefault.put(iAttr.getNodeName(), iAttr.getNodeValue());									
					}
					
					// 行の中のデータ
					NodeList lTd = iTr.getElementsByTagName("td");
					// セルのループ
					for ( int c = 0; c < lTd.getLength(); c++){
						// セル
						Element iTd = (Element)lTd.item(c);
						
						// 内容を調べる
						String lContent = iTd.getTextContent();
						// The data map replaces the template text only when it holds a non-null
						// value for the id. fData must be set whenever any td carries an id.
						String lId = iTd.getAttribute("id");
						if ( !lId.equals("") ){
							if ( fData.get(lId) != null ){
								// データあり
								lContent = fData.get(lId);
							}
						}
						
						Cell iCell = new Cell();

						// colspan/rowspan
						String lSpan = iTd.getAttribute("colspan");
						int cColspan = 1; // 被覆列
						if ( !lSpan.equals("") ){
							cColspan = Integer.parseInt(lSpan);
							iCell.setColspan(cColspan);
						}
						// 開始列を探す
						int cCol = 0;
						// A cell starts at the first uncovered column of its row. For example, if
						// row 0 col 0 has rowspan 2, the first td of row 1 starts at col 1.
						while ( cCol < colCnt ){
							// 使用済みの列は飛ばす
							if ( lUsed[r][cCol] ){
								cCol++;
							} else {
								break;
							}
						}
						// 左端列？
						boolean aLeftEnd = false; 
						if ( cCol == 0 ){
							aLeftEnd = true;
						}
						// 右端列？
						boolean aRightEnd = false;
						// A cell is on the right edge only if its span ends exactly at colCnt.
						// With cols=3, a cell at col 1 with colspan 2 counts.
						if ( (cCol + cColspan) == colCnt ){
							aRightEnd = true;
						}
						
						// 被覆行
						int cRowspan = 1;
						lSpan = iTd.getAttribute("rowspan");
						if ( !lSpan.equals("") ){
							cRowspan = Integer.parseInt(lSpan);
							iCell.setRowspan(cRowspan);
						}
						// このセルが覆う位置を使用済みにする
						for ( int s = 0; s < cRowspan; s++ ){
							for ( int t2 = 0; t2 < cColspan; t2++ ){
								lUsed[r+s][cCol+t2] = true;
							}
						}
						
						// 最下行？
						boolean aBottomEnd = false;
						// A rowspan that reaches the last row makes the cell bottom-edged even
						// when it starts higher. For example, r=1 with rowspan 2 in 3 rows.
						if ( (r + cRowspan) == rowCnt ){
							aBottomEnd = true;
						}
						
						// 罫線は内枠の太さで初期化し、外周の辺は外枠の太さにする
						iCell.setBorderWidthLeft(innerBorder);
						iCell.setBorderWidthRight(innerBorder);
						iCell.setBorderWidthTop(innerBorder);
						iCell.setBorderWidthBottom(innerBorder);
						// 最初の行？
						if ( aFirstRow ){
							iCell.setBorderWidthTop(outerBorder);
						}
						// 左端？
						if ( aLeftEnd ){
							iCell.setBorderWidthLeft(outerBorder);
						}
						// 右端？
						if ( aRightEnd ){
							iCell.setBorderWidthRight(outerBorder);
						}
						// 最下段？
						if ( aBottomEnd ){
							iCell.setBorderWidthBottom(outerBorder);
						}
						
						// Runs after the position-based borders so that border-width attributes
						// can override them. It must also run before setContent, because it
						// decides the font used for the text.
						iCell.setAttributes(iTd);
						iCell.setContent(lContent);
						lPdfTable.addCell(iCell);
					}
					// aFirstRow is true only while r is 0.
					aFirstRow = false;
				}

				// テーブルをセットして次へ
				fDocument.add(lPdfTable);
			}
			
			// close finishes the PDF output to the stream.
			fDocument.close();
		} catch (DocumentException e) {
			// Rethrown unchecked, so callers of process need no checked handler.
			throw new IllegalStateException(e);
		}
	}
	
	
	/**
	 * 実際のデータはテーブルのセルとなる。
	 *
	 */
	class Cell extends PdfPCell {
		
		// 表示属性
		HashMap<String,String> attributes = new HashMap<String,String>(); 
		
		// 表示フォント
		Font fFont = new Font(bfMincho, 12f); // デフォルトは明朝12
		/**
		 * Kept so a font-family switch can rebuild the font at the current size. font-size is read
		 * after font-family, so a size given with a family still applies.
		 */
		float fFontSize = 12f;
		float fLineHeight = 1f; // 行の高さ(潰し率)
		/**
		 * Zero means normal spacing. It is copied onto the Chunk in setContent.
		 */
		float fCharacterSpacing = 0f; // 文字間隔
				
		/**
		 * 属性値をセットする
		 */
		void setAttributes(Element aTd){
			// テーブル、行、セルの順に属性を重ねる
			attributes.putAll(fTableDefault);
			// Later puts win, so a row attribute overrides the table's, and a td attribute
			// overrides both.
			attributes.putAll(fRowDefault);
			NamedNodeMap lAttr = aTd.getAttributes();
			for ( int a = 0; a < lAttr.getLength(); a++ ){
				Node iAttr = lAttr.item(a); // その時の要素をひとつ取り出す
				attributes.put(iAttr.getNodeName(), iAttr.getNodeValue());
			}
			
			// min-height セル最小高さ
			if ( attributes.get("min-height") != null ){
				setMinimumHeight(getSize(attributes.get("min-height")));
			}

			// height セル高さ 固定
			if ( attributes.get("height") != null ){
				setFixedHeight(getSize(attributes.get("height")));
			}

			// align-h セル内水平方向 left, center, right
			if ( attributes.get("align-h") != null ){
				// Values other than the three listed are silently ignored, as with align-v and
				// rotation below.
				if ( attributes.get("align-h").equals("center") ){
					setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_CENTER);
				} else if ( attributes.get("align-h").equals("right") ){
					setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_RIGHT);
				} else if ( attributes.get("align-h").equals("left") ){
					setHorizontalAlignment(com.itextpdf.text.Element.ALIGN_LEFT);
				}
			}
			// align-v セル内垂直方向 top, middle, bottom
			if ( attributes.get("align-v") != null ){
				if ( attributes.get("align-v").equals("middle") ){
					setVerticalAlignment(com.itextpdf.text.Element.ALIGN_MIDDLE);
				} else if ( attributes.get("align-v").equals("bottom") ){
					setVerticalAlignment(com.itextpdf.text.Element.ALIGN_BOTTOM);
				} else if ( attributes.get("align-v").equals("top") ){
					setVerticalAlignment(com.itextpdf.text.Element.ALIGN_TOP);
				}
			}

			// フォント変更 指定があればセットし直し
			if ( attributes.get("font-family") != null ){
				// Only the exact values ゴシック and 明朝 are accepted; any other value throws.
				if ( attributes.get("font-family").equals("ゴシック") ){
					fFont = new Font(bfGothic, fFontSize);
				} else if ( attributes.get("font-family").equals("明朝") ){
					fFont = new Font(bfMincho, fFontSize);
				} else {
					throw new IllegalArgumentException("not supported font-family:" + attributes.get("font-family"));
				}
			}
			// font-style フォントスタイル
			if ( attributes.get("font-style") != null ){
				fFont.setStyle(attributes.get("font-style"));
			}
			// font-size フォントサイズ 
			if ( attributes.get("font-size") != null ){
				// font-size takes mm or pt, for example "10pt" becomes 10; a bare number throws in
				// getSize.
				fFontSize = getSize(attributes.get("font-size"));
				fFont.setSize(fFontSize);
			}
			// font-color フォント色 
			if ( attributes.get("font-color") != null ){
				fFont.setColor(getColor(attributes.get("font-color")));
			}

			// background-color 背景色
			if ( attributes.get("background-color") != null ){
				setBackgroundColor(getColor(attributes.get("background-color")));
			}

			// border罫線
			// border-width 罫線の太さ 4辺同じ
			if ( attributes.get("border-width") != null ){
				// The four-side width is applied first, so the per-side keys below can override
				// single sides.
				setBorderWidthTop(getSize(attributes.get("border-width")));
				setBorderWidthBottom(getSize(attributes.get("border-width")));
				setBorderWidthLeft(getSize(attributes.get("border-width")));
				setBorderWidthRight(getSize(attributes.get("border-width")));
			}
			// border-width-top 罫線の太さ 上のみ
			if ( attributes.get("border-width-top") != null ){
				setBorderWidthTop(getSize(attributes.get("border-width-top")));
			}
			// border-width-bottom 罫線の太さ 下のみ
			if ( attributes.get("border-width-bottom") != null ){
				setBorderWidthBottom(getSize(attributes.get("border-width-bottom")));
			}
			// border-width-left 罫線の太さ 左のみ
			if ( attributes.get("border-width-left") != null ){
				setBorderWidthLeft(getSize(attributes.get("border-width-left")));
			}
			// border-width-right 罫線の太さ 右のみ
			if ( attributes.get("border-width-right") != null ){
				setBorderWidthRight(getSize(attributes.get("border-width-right")));
			}
			// border-color 罫線色 4辺同じ
			if ( attributes.get("border-color") != null ){
				setBorderColor(getColor(attributes.get("border-color")));
			}
			// border-color-left 罫線色 左のみ
			if ( attributes.get("border-color-left") != null ){
				setBorderColorLeft(getColor(attributes.get("border-color-left")));
			}
			// border-color-right 罫線色 右のみ
			if ( attributes.get("border-color-right") != null ){
				setBorderColorRight(getColor(attributes.get("border-color-right")));
			}
			// border-color-top 罫線色 上のみ
			if ( attributes.get("border-color-top") != null ){
				setBorderColorTop(getColor(attributes.get("border-color-top")));
			}
			// border-color-bottom 罫線色 下のみ
			if ( attributes.get("border-color-bottom") != null ){
				setBorderColorBottom(getColor(attributes.get("border-color-bottom")));
			}
			
			// padding 内部余白 4辺
			if ( attributes.get("padding") != null ){
				// padding sets all four sides, and each per-side key after it replaces one of
				// them.
				setPadding(getSize(attributes.get("padding")));
			}
			// padding-left 内部余白 左辺
			if ( attributes.get("padding-left") != null ){
				setPaddingLeft(getSize(attributes.get("padding-left")));
			}
			// padding-right 内部余白 右辺
			if ( attributes.get("padding-right") != null ){
				setPaddingRight(getSize(attributes.get("padding-right")));
			}
			// padding-top 内部余白 上辺
			if ( attributes.get("padding-top") != null ){
				setPaddingTop(getSize(attributes.get("padding-top")));
			}
			// padding-bottom 内部余白 下辺
			if ( attributes.get("padding-bottom") != null ){
				setPaddingBottom(getSize(attributes.get("padding-bottom")));
			}
			
			// rotation 回転 left, down, right
			if ( attributes.get("rotation") != null ){
				// Angles are counterclockwise degrees: left is 90, down is 180, right is 270.
				if ( attributes.get("rotation").equals("left") ){
					setRotation(90);
				} else if ( attributes.get("rotation").equals("down") ){
					setRotation(180);
				} else if ( attributes.get("rotation").equals("right") ){
					setRotation(270);
				}
			}

			
			// 以下は独自属性
			// line-height 行間（表記特殊 例：2）
			if ( attributes.get("line-height") != null ){
				// Sets no fixed leading and a multiplier of the font size. With a 12pt font, "2"
				// gives 24pt line spacing; the value is a plain number, not a length.
				setLeading(0f, Float.parseFloat(attributes.get("line-height")));
			}
			// character-spacing 文字間スペース
			if ( attributes.get("character-spacing") != null ){
				fCharacterSpacing = getSize(attributes.get("character-spacing"));
			}
			
		}
	
		/**
		 * このセルに内容をセットする。
		 */
		void setContent(String aContent){
			
			// The regex matches a literal backslash followed by n, so template text written as \n
			// becomes a real line break.
			aContent = aContent.replaceAll("\\\\n", "\n"); // 改行記号を変換
			// 文字間隔はChunkにセット
			Chunk lChunk = new Chunk(aContent, fFont);
			lChunk.setCharacterSpacing(fCharacterSpacing);
			// 改行があるのでParagraphを使用
			setPhrase(new Paragraph(lChunk));
		}
	
	}
	
	
	/**
	 * mm長さをポイントに変換
	 */
	float getSize(String aSize) throws IllegalArgumentException {
		
		// Multiplies by 72/25.4, about 2.8346pt per mm, so "10mm" gives about 28.35pt.
		if ( aSize.endsWith("mm") ){
			// 長さだけ切り出す
			return Float.parseFloat(aSize.substring(0, aSize.length() - 2)) * (72 / 25.4f);
		} else if ( aSize.endsWith("pt") ){
			return Float.parseFloat(aSize.substring(0, aSize.length() - 2));
		}
		
		// Any other suffix, or none, is rejected. For example "12" throws.
		throw new IllegalArgumentException("size format error:" + aSize); 
	}
	
	/**
	 * 16進表記をBaseColorに変換
	 */
	BaseColor getColor(String aColorCode){
		
		// 色名を16進表記に変換
		String lColor = aColorCode;
		// The seven listed names map to hex. Any other text is parsed as #RRGGBB.
		if ( lColor.equals("white")){
			lColor = "#FFFFFF";
		} else if ( lColor.equals("black")){
			lColor = "#000000";
		} else if ( lColor.equals("gray")){
			lColor = "#808080";
		} else if ( lColor.equals("red")){
			lColor = "#FF0000";
		} else if ( lColor.equals("green")){
			lColor = "#00FF00";
		} else if ( lColor.equals("blue")){
			lColor = "#0000FF";
		} else if ( lColor.equals("yellow")){
			lColor = "#FFFF00";
		}
		
		int r;
		int g;
		int b;
		try {
			// #FFFFFF
			r = Integer.valueOf(lColor.substring(1, 3), 16);
			g = Integer.valueOf(lColor.substring(3, 5), 16);
			b = Integer.valueOf(lColor.substring(5, 7), 16);
						
		} catch ( NumberFormatException e ){
			throw new IllegalArgumentException("not supported color:" + lColor);
		}
		
		return new BaseColor(r, g, b);
	}
	
}
