package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock{

	public int[] lineOffsets;
	public byte[] lineKinds;
	public int lineCount=0;
	private String text;
	/**
	 * Layout is the line count byte, 7 skipped bytes, the text byte length, then a kind byte and a
	 * packed offset int per line. Errors are swallowed.
	 */
	public void read(DataInputStream reader){try{
		lineCount=reader.readByte();
		reader.skip(1+4+2);
		int i=0;
		int count=reader.readInt();//string length in byte
		lineOffsets=new int[lineCount];
		lineKinds=new byte[lineCount];
		for(;i<lineCount;i++){
			lineKinds[i]=reader.readByte();
			// Cleared sign bit. The high 16 bits hold the start char and the low 16 bits the
			// length.
			lineOffsets[i]=reader.readInt()& 0x7fffffff;
		}
		 byte[] bytes=new byte[count];
		reader.readFully(bytes);
		 text=new String(bytes,0,count,"UTF-8");
	}catch(Exception e){}}
	public void drawLines(Graphics g,int x,int y,int[] breakInfos,int lines,int lineIndex,int offY,int idx){
		int startPos=(lineOffsets[idx]>>>16);
		if(lineIndex>0)startPos=breakInfos[lineIndex];
		lineIndex++;
		int i=0;
		while(i<lines&&lineIndex<=breakInfos[0]){
			g.drawSubstring(text,startPos,breakInfos[lineIndex]-startPos,x,y,Graphics.TOP|Graphics.LEFT);
			startPos=breakInfos[lineIndex];
			i++;lineIndex++;y+=offY;
		}
	}
	/**
	 * Grows the substring one char at a time. When it reaches width, the new line starts at the
	 * last char tried and ends after it.
	 */
	public void wrap(int idx,int[] lineInfos,int width,Font font){
		//lineInfos[0]: line count, then the end offset of each line
		int beginWith=0;
		int packed=lineOffsets[idx];
		beginWith=packed&0xffff;
		packed=(packed>>>16);
		int start=packed;int pos=start;int pLen=1;int end=start+beginWith;
		int i=1;
		while(pos<end){
			if(font.substringWidth(text,start,pLen)<width){
				lineInfos[i]=start+pLen;
			}else{
				start=start+pLen-1;
				pLen=1;i++;lineInfos[i]=start+1;
			}
			pos++;pLen++;
		}
		if(lineInfos[i]>0) i++;
		lineInfos[0]=i-1;
	}
			
}
