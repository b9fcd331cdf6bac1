import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one save as a single record. Writes go into a 100-byte buffer that is stored on close(),
 * and reads load record 1 into the same buffer.
 */
public class SaveStore {
	private RecordStore store=null;
	private int position=0;
	private boolean fWriting=false;
	public byte data[]=null;
	
	public void close(){
		try {
			// The buffer is stored only in write mode. Reading just closes the store, and the
			// buffer is dropped either way. The store is closed even when the record is not added.
			if(fWriting){
				store.addRecord(data,0,data.length);
			}
		} catch (RecordStoreException ex) {}
		try {
			store.closeRecordStore();
			store=null;
		} catch (RecordStoreException ex) {}
		data=null;
	}
	
	public boolean open(String fileName,boolean fWrite){
		try{
			if(fWrite){
				// deleteRecordStore is static, so calling it through the still-null field is
				// valid. Deleting first makes the record added on close the store's first record,
				// which is the one getRecord(1) reads back.
				store.deleteRecordStore(fileName);
			}
		}catch(Exception ex){}
		fWriting=fWrite;
		try {
			// The second argument lets writing create the store. Reading a missing store returns
			// false.
			store=RecordStore.openRecordStore(fileName,fWrite);
			position=0;
		} catch (RecordStoreException ex) {
			return false;
		}
		if(fWrite){
			data=new byte[100];
		}else{
			try {
				data=store.getRecord(1);
			} catch (RecordStoreException ex) {
				// A store without its record holds no save.
				close();
				return false;
			}
		}
		return true;
	}
	
	public void readBytes(byte[] arr){
		System.arraycopy(data,position,arr,0,arr.length);
		position+=arr.length;
	}
	
	public void writeBytes(byte[] arr){
		System.arraycopy(arr,0,data,position,arr.length);
		position+=arr.length;
	}
	
	public int readInt(){
		// Little-endian. For example, bytes 0x10,0x27,0x00,0x00 give 10000.
		int var=(data[position]&0xff)+
		((data[position+1]&0xff)<<8)+
		((data[position+2]&0xff)<<16)+
		((data[position+3]&0xff)<<24);
		position+=4;
		return var;
	}
	
	public void writeInt(int var){
		data[position]=(byte)(var&0xff);
		data[position+1]=(byte)((var>>8)&0xff);
		data[position+2]=(byte)((var>>16)&0xff);
		data[position+3]=(byte)((var>>24)&0xff);
		position+=4;
	}
	
	public String readString(int length){
		byte arr[]=new byte[length];
		
		readBytes(arr);
		// trim() also strips the zero bytes writeString pads with.
		return new String(arr).trim();
	}
	
	/**
	 * Writes exactly length bytes, zero-padded. A text longer than length in bytes throws.
	 */
	public void writeString(String text,int length){
		byte arr[]=new byte[length];
		
		System.arraycopy(text.getBytes(),0,arr,0,text.getBytes().length);
		writeBytes(arr);
	}
}
