/*
 * Caches tone sequences read from resources under /ott by name, and plays them through one shared
 * Nokia Sound object. loadSound reads a whole resource into a byte array once per name. playSound
 * plays a cached entry by stopping and reinitialising the player, and does nothing when the game's
 * soundOn is 0 or the name is not cached. playAndUnload loads, plays and removes an entry in one
 * call.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Hashtable;

public final class SoundPlayer{
	private String soundPath;
	private MetalCombat game;
	private byte soundBuffer[];
	public Sound player=null;
	private Hashtable cache=new Hashtable();

	public SoundPlayer(MetalCombat game){
		this.game=game;
	}
	
	public void loadSound(String fileName){
		if(cache.containsKey(fileName))
			return;
		soundPath = "/ott/"+fileName+".ott";
		try {
			InputStream fStream=getClass().getResourceAsStream(soundPath);
			byte[] soundBytes=new byte[0];
			byte[] chunk=new byte[1024];
			int n;

			// read may return fewer than 1024 bytes, so each pass copies only n bytes into an
			// array grown by that much.
			while ((n=fStream.read(chunk))!=-1) {
				byte[] save=new byte[soundBytes.length+n];
				System.arraycopy(soundBytes,0, save, 0, soundBytes.length);
				System.arraycopy(chunk,0, save, soundBytes.length, n);
				soundBytes=save;
			}
			// A failed read throws before this line, so nothing is cached and later plays of that
			// name do nothing.
			cache.put(fileName,soundBytes);
			fStream.close();
		} catch (Exception ex) {
			System.out.println("Error reaing file= "+fileName);
		}
	}

	public void unloadSound(String fileName){
		cache.remove(fileName);
	}
	
	public void playSound(String fileName,int repeat){
		if(game.soundOn==0)
			return;
		if(cache.containsKey(fileName)){
			soundBuffer=(byte[])cache.get(fileName);
			if(soundBuffer!=null){
				try {
					// There is only one player, so starting a sound stops any sound already
					// playing.
					if(player==null)
						player =new Sound(soundBuffer,Sound.FORMAT_TONE);
					else{
						player.stop();
						player.init(soundBuffer,Sound.FORMAT_TONE);
					}
					player.play(repeat);
				} catch (Exception ex) {
					System.out.println("Error not play sound");
				}
			}
		}
	}
	
	/**
	 * Loads even when soundOn is 0, and always drops the entry afterwards, even if it was
	 * cached before the call.
	 */
	public void playAndUnload(String fileName,int repeat){
		loadSound(fileName);
		if(game.soundOn==0)
			return;
		if(cache.containsKey(fileName)){
			soundBuffer=(byte[])cache.get(fileName);
			if(soundBuffer!=null){
				try {
					if(player==null)
						player =new Sound(soundBuffer,Sound.FORMAT_TONE);
					else{
						player.stop();
						player.init(soundBuffer,Sound.FORMAT_TONE);
					}
					player.play(repeat);
				} catch (Exception ex) {
					System.out.println("Error not play sound");
				}
			}
		}
		cache.remove(fileName);
	}
}
