/*
 * Loads, decodes and draws the game's images, either from single PNG resources or from a chunk
 * file that holds an offset table followed by packed image chunks. openChunkFile reads the table,
 * decodeImage and getChunkBytes read one chunk through readChunk, and closeChunkFile releases the
 * stream; readChunk uses streamPos to skip forward or to reopen the stream. Decoded images are
 * kept in the images slots or in backgroundImage and drawn with several anchors. saveClip and
 * restoreClip share the clip fields, so digit strips and background columns can be drawn through
 * temporary clip rectangles.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader{
	public InputStream chunkStream;
	public int			streamPos=0;
	public int			chunkOffsets[]=null;
	public String 		chunkFileName;
	/**
	 * Slots 43 and 44 hold the digit strips drawn by drawSmallDigits and drawDigits.
	 */
	public Image images[]=new Image[45];
	public int frameWidth,frameHeight;
	public Image backgroundImage=null;
	public int clipX,clipY,clipWidth,clipHeight;

	public static final byte PHASE_NONE=0;
	public static final byte PHASE_A=10;
	public static final byte PHASE_B=13;
	public static final byte PHASE_C=20;
	public static final byte PHASE_D=27;
	public static final byte PHASE_E=35;
	public static final byte PHASE_F=36;
		
	public ImageLoader() {
	}

	public void clearImages() {
		// Frees slots 13 through 35 inclusive, so the digit strips in 43 and 44 stay loaded.
		for(int i=PHASE_B;i<=PHASE_E;i++)
			images[i]=null;
		System.gc();
	}

	// The chunk file starts with a count followed by count+1 chunk offsets.
	public void openChunkFile(String fileName){
		chunkFileName=fileName+".msr";
		try {
			chunkStream=getClass().getResourceAsStream(chunkFileName);
			int n=readInt()+1;
			chunkOffsets=new int[n];
			for (int i=0;i<n;i++) {
				chunkOffsets[i]=readInt();
			}
		} catch (Exception ex) {
			System.out.println("Error OpenChunkFile fileName="+fileName+".msr");
		}
		// Setting streamPos to the first offset treats the stream, which has just read past the
		// header, as standing at the start of chunk 0.
		streamPos=chunkOffsets[0];
		System.out.println("OpenChunkFile fileName="+fileName+".msr");
	}
	
	public void closeChunkFile(){
		chunkOffsets=null;
		try {
			chunkStream.close();
		} catch (Exception ex) {
		}
		chunkStream=null;
		System.gc();
	}
	
	public void skipBytes(int bytes){
	    int tmpsize=1000;
	    byte[] tmp=new byte[tmpsize];
	    
	    try {
	    	while (bytes>0) {
	    		// Skips by reading into a scratch buffer of at most 1000 bytes per pass. readFully
	    		// waits for all of them, as a read may return fewer.
	    		int count=bytes>tmpsize?tmpsize:bytes;
	    		new DataInputStream(chunkStream).readFully(tmp,0,count);
	    		bytes-=count;
	    	}
	    } catch (Exception ex) {
	    }
	    tmp=null;
	    System.gc();
	}

	public void drawDecodedImage(int imageIndex,Graphics g,int x,int y){
		// Needs a chunk file opened beforehand, because decodeImage reads from chunkOffsets and
		// chunkStream.
		g.drawImage(decodeImage(imageIndex),x,y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void drawChunkImage(String fileName,int imageIndex,Graphics g,int x,int y,int anchor){
		// Opens the chunk file for this one draw and closes it afterwards.
		openChunkFile(fileName);
		g.drawImage(decodeImage(imageIndex),x,y, anchor);
		closeChunkFile();
	}

	public void drawImage(int imageIndex,Graphics g,int x,int y){
		g.drawImage(images[imageIndex],x,y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public void drawImageAt(int imageIndex,Graphics g,int x,int y){
		g.drawImage(decodeImage(imageIndex),x,y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawImageTopLeft(int imageIndex,Graphics g,int x,int y){
		g.drawImage(images[imageIndex],x,y, Graphics.TOP|Graphics.LEFT);
	}
	
	public void drawImageTopCenter(int imageIndex,Graphics g,int x,int y){
		g.drawImage(images[imageIndex],x,y, Graphics.TOP|Graphics.HCENTER);
	}

	public void drawBackground(Graphics g,int x,int y){
		if(backgroundImage != null){
			g.drawImage(backgroundImage,x,y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawTiled(Graphics g,int x,int y,int width,int height,int bgDeep,int loopPeriod){
		saveClip(g);
		g.clipRect(x,y,width,height);
		// The background is shifted left by width × bgDeep, so bgDeep picks which width-wide
		// column shows through the clip: with width 128 and bgDeep 2, the image is drawn at x −
		// 256.
		g.drawImage(backgroundImage,x-width*bgDeep,y, Graphics.TOP | Graphics.LEFT);
		restoreClip(g);
	}

	public void drawGradientBar(Graphics g,int x, int y, int width, int height, int topColor,int bottomColor){
		int r1=(topColor & 0xFF0000)>>16;
		int g1=(topColor & 0x00FF00)>>8;
		int b1=topColor & 0x0000FF;
		int r2=(bottomColor & 0xFF0000)>>16;
		int g2=(bottomColor & 0x00FF00)>>8;
		int b2=bottomColor & 0x0000FF;
		int y0=y+height/2;
		
		// drawLine includes both end points, so x through x + width − 1 covers exactly width
		// pixels.
		width--;
		for(int i=0; i<height/2; ++i){
			// Row i away from the middle line is interpolated from topColor toward bottomColor and
			// painted both above and below, so the centre is topColor and the colour fades
			// outward. With height 8, the step is a quarter per row, and the outermost rows reach
			// three quarters of the way.
			int r0=r1+(r2-r1)*i/(height/2);
			int g0=g1+(g2-g1)*i/(height/2);
			int b0=b1+(b2-b1)*i/(height/2);

			g.setColor((r0<<16)+(g0<<8)+b0);
			g.drawLine(x,y0+i,x+width,y0+i);
			g.drawLine(x,y0-i,x+width,y0-i);
     	}
	}

	public void drawSpacer(Graphics g,int x, int y, int width, int height, int yCenter){
		drawStripedRect(g,x,y,width,height,8530,0);
		// One black gap on the middle line, yCenter eighths of the band tall: 0 leaves the band
		// painted and 8 leaves it black.
		int gap=height*yCenter/8;
		g.setColor(0);
		g.fillRect(x,y+(height-gap)/2,width,gap);
	}
	
	public void drawBar(Graphics g,int val,int max){
		g.setClip(0,0,128,128);
		int colors[]=new int[5];
		colors[0]=0x000080;
		colors[1]=0x800000;
		colors[2]=0x008000;
		colors[3]=0x808000;
		// val is split into full laps of max plus a remainder, and the lap count picks the colour.
		// With max 100, val 250 gives lap 2 and a bar 36 px wide, and val 200 gives lap 1 and a
		// full 73 px bar instead of an empty one.
		int circles=val/max;
		int rest=val%max;
		if(rest==0&&val!=0){
			--circles;
			rest=max;
		}
		drawGradientBar(g,46,119, 73 * rest/max, 8,0xffffff, colors[circles % 5]);
		g.setColor(0);
		g.drawRect(46, 120, 73 * rest/max, 7);
	}
	
	public void drawDigits(Graphics g,int x,int y,String str){
		saveClip(g);
		for(int i=0;i<str.length();i++){
			char ch=str.charAt(i);
			if(ch<48||ch>90)
				continue;
			// Characters '0' to 'Z' are accepted, and ch − 48 picks a 5 px column of the strip.
			// '5' shifts the strip left by 25 px, so its glyph falls in the 5 × 6 clip at x + 6i.
			// Skipped characters still take a cell, because x is based on i.
			int a=ch-48;
			// clipRect intersects with the current clip, so the saved clip is restored first;
			// otherwise each cell's clip would shrink to nothing against the previous one.
			restoreClip(g);
			g.clipRect(x+6*i,y,5,6);
			g.drawImage(images[44],x+6*i-a*5,y, Graphics.TOP | Graphics.LEFT);
		}
		restoreClip(g);
	}

	public void drawSmallDigits(Graphics g,int x,int y,String str){
		saveClip(g);
		for(int i=0;i<str.length();i++){
			char ch=str.charAt(i);
			if(ch<48||ch>90)
				continue;
			int a=ch-48;
			restoreClip(g);
			g.clipRect(x+6*i,y,5,6);
			// Uses the same layout as drawDigits, but with the strip in slot 43.
			g.drawImage(images[43],x+6*i-a*5,y, Graphics.TOP | Graphics.LEFT);
		}
		restoreClip(g);
	}

	public void loadImage(String fileName,int frame){
		fileName="/images/"+fileName+".png";
		try {
			// The slot is cleared first, so a failed load leaves it null rather than holding the
			// old image.
			images[frame]=null;
			images[frame]=Image.createImage(fileName);
		} catch (Exception ex) {
		}
	}

	public void loadBackground(String fileName){
		backgroundImage=null;
		fileName="/images/"+fileName+".png";
		try {
			backgroundImage=Image.createImage(fileName);
		} catch (Exception ex) {
			System.out.println("Ooops .. Error reading file " +fileName);
		}
	}
	
	public void clearBackground(){
		backgroundImage=null;
		System.gc();
	}
	
	public void saveClip(Graphics g){
		clipX=g.getClipX();
		clipY=g.getClipY();
		clipWidth=g.getClipWidth();
		clipHeight=g.getClipHeight();
	}

	public void restoreClip(Graphics g){
		g.setClip(clipX,clipY,clipWidth,clipHeight);
	}

	public void setImage(int index,int chunkIndex){
		images[chunkIndex]=null;
		images[chunkIndex]=decodeImage(index);
	}

	// Reads a little-endian 32-bit integer from the chunk stream.
	public int readInt()throws Exception {
		byte val[]=new byte[4];
		
		// readFully blocks until all four bytes arrive and throws at end of stream.
		new DataInputStream(chunkStream).readFully(val);
		return (val[0]&0xff)+
		((val[1]&0xff)<<8)+
		((val[2]&0xff)<<16)+
		((val[3]&0xff)<<24);
	}

	public Image decodeImage(int index){
		// The chunk size comes from adjacent offsets, so index runs from 0 up to count − 1. With
		// offsets 8, 20 and 50, chunk 1 is 30 bytes.
		byte imgBuffer[]=new byte[chunkOffsets[index+1] - chunkOffsets[index]];
		Image imgDecoded;

		readChunk(index,imgBuffer);
		imgDecoded=Image.createImage(imgBuffer, 0, imgBuffer.length);
		imgBuffer=null;
		System.gc();
		return imgDecoded;
	}

	// Seeks forward to the chunk, reopening the stream when it lies behind the current position.
	public void readChunk(int chunkIndex,byte buffer[]){
		try {
			// The resource stream only moves forward, so a chunk behind streamPos is reached by
			// reopening the stream and skipping from byte zero.
			if(streamPos>chunkOffsets[chunkIndex]){
				chunkStream.close();
				chunkStream=getClass().getResourceAsStream(chunkFileName);
				skipBytes(chunkOffsets[chunkIndex]);
			}else if(streamPos<chunkOffsets[chunkIndex])
				skipBytes(chunkOffsets[chunkIndex]-streamPos);
			// Reads the chunk alone, so the stream sits at the start of the next chunk, even into
			// the longer buffer of getChunkBytes.
			new DataInputStream(chunkStream).readFully(buffer,0,chunkOffsets[chunkIndex+1]-chunkOffsets[chunkIndex]);
			streamPos=chunkOffsets[chunkIndex+1];
		} catch (Exception ex) {
			System.out.println("=="+ex);
		}
	}

	public void drawStripedRect(Graphics g,int x,int y,int width,int height,int color1,int color2){
		g.setColor(color1);
		g.fillRect(x,y,width,height);
		g.setColor(color2);
		width--;
		// Rows 1, 3, 5 and so on get color2 over the color1 fill, so the stripes start on the
		// second row.
		for(int i=1;i<height;i+=2)
			g.fillRect(x,y+i,width+1,1);
	}

	public void drawGap(Graphics g,int x,int y,int width,int height,int style){
		drawStripedRect(g,x,y,width,height,8530,0);
		// A black gap style px tall at the top of every 8 px of the band: 0 leaves the band
		// painted and 8 leaves it black.
		g.setColor(0);
		for(int i=0;i<height;i+=8)
			g.fillRect(x,y+i,width,Math.min(style,height-i));
	}

	public static void drawPng(String fileName,Graphics g,int x,int y){
		fileName="/images/"+fileName+".png";
		try {
			// Decodes the PNG on every call and keeps nothing, so repeated draws repeat the
			// decode.
			g.drawImage(Image.createImage(fileName),x,y, Graphics.TOP|Graphics.LEFT);
		} catch (Exception ex) {
		}
	}

	public byte[] getChunkBytes(int index){
		// The buffer is one byte longer than the chunk, and TextDataReader.load overwrites that
		// last byte with a newline.
		byte[] buff=new byte[chunkOffsets[index+1]-chunkOffsets[index]+1];

		readChunk(index,buff);
		return buff;
	}

}
