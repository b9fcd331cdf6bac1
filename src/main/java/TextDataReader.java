/**
 * Parses one text chunk of an ImageLoader chunk file into lines, records and numbers. load reads
 * the chunk, makes its last byte a newline so every scan stops there, counts the lines and resets
 * position. A record starts with '<' and an id; seekRecord finds the first '<' whose number
 * matches, reads each '+'-prefixed number on that line into values (clearing all nine first), and
 * leaves position at the next line. readTextToken then returns text up to the next newline, or
 * null if a '<' comes first. All reads share position, so callers seek before reading.
 */
public class TextDataReader{
	public ImageLoader chunkFile=null;
	public int length;
	public byte data[]=null;
	public int position;
	public int lineCount;
	public int values[]=new int[9];
	public int currentKey=-1;
	public int selectedEntry=1;
	public int currentValue=-1;

	public TextDataReader(ImageLoader chunkFile){
		this.chunkFile=chunkFile;
	}
	
	public void load(String fileName,int chunkNumber){
		chunkFile.openChunkFile(fileName);
		data=chunkFile.getChunkBytes(chunkNumber);
		length=data.length;
		data[length-1]=10;
		countLines();
		position=0;
	}
	
	/**
	 * Skips to the first digit, then reads the digits. Signs are ignored, and position is left on
	 * the first non-digit. From "<12 +5" it returns 12. The skip stops at the line end, where a
	 * value without digits reads as 0.
	 */
	public int readNumber(int fromPosition){
		int i,result=0;
		
		for(i=fromPosition;i<length;i++)
			if(data[i]>='0' && data[i]<='9' || data[i]==10)
				break;
		for(;i<length;i++){
			if(data[i]<'0' || data[i]>'9')
				break;
			result=result*10+(data[i]-'0');
		}
		position=i;
		return result;
	}

	public String readTextToken(){
		int i;
		String result = null;
		
		for(i=position;i<length;i++){
			if(data[i]=='<'){
				position=i;
				return null;
			}
			if(data[i]==10){
				try {
					result = new String(data, position,i-position,"UTF-8");
				} catch (Exception ex) {
					System.out.println(ex);
				}
				break;
			}
		}
		position=i+1;
		return result;
	}

	public int findRecord(int recordId){
		for(int i=0;i<length;i++){
			if(data[i]=='<'&&readNumber(i)==recordId){
				return i;
			}
		}
		return -1;
	}

	public String readLine(){
		int i=length;
		String result=null;
		
		for(int j=position;j<length;j++)
			if(data[j]==10){
				i=j;
				break;
			}
		if(i>=0){
			if(length==i)
				return null;
			result=new String(data, position,i-position);
			position=i+1;
		}
		return result;
	}
	
	public void countLines(){
		lineCount=0;
		for(int i=0;i<data.length;i++){
			if(data[i]==10)
				lineCount++;
		}
		currentKey=-1;
	}

	public void seekLine(int lineNo){
		int i,initialPosition=0,currentLine=0;
		
		if(lineNo>0)
			for(i=0;i<length;i++){
				if(data[i]==10){
					currentLine++;
					if(currentLine==lineNo)
						break;
					initialPosition=i+1;
				}
			}
		position=initialPosition;
	}
	
	public boolean skipToChar(char c){
		int i;
		for(i=position;i<length;i++){
			if(data[i]==10){
				position=i-1;
				return false;
			}
			if(data[i]==c)
				break;
		}
		position=i;
		return true;
	}
	
	public boolean seekRecord(int recordId){
		int i,j=0;
		if(currentKey!=recordId){
			selectedEntry=1;
			currentKey=recordId;
		}
		
		currentValue=0;
		for(i=0;i<9;i++)
			values[i]=0;
		position=findRecord(recordId);
		if(position==-1){
			position=0;
			return false;
		}
		
		// Each '+' on the record line precedes a numeric value.
		while(skipToChar('+')){
			currentValue=readNumber(position);
			values[j++]=currentValue;
		}
		
		position+=2;
		return true;
	}
}
