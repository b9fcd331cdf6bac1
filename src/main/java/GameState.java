/**
 * Holds the player's progress and the stats of the equipped gun, missile launcher and armor.
 * setDefaults seeds the progress fields and the three equipment ids, and readAll then fills the
 * stats from text records looked up by those ids. resetCurrent refills hp, rounds and missiles
 * from the loaded maxima, so it must run after readAll. writeToStore and readFromStore persist
 * only the six progress and id fields, so the stats have to be reread after a load.
 */
public class GameState {
	public int	coins;
	public int	briefedMission;
	public int  turnCount;
	
	public int	gunDamage;
	public int	maxRounds;
	public int	gunCoolTime;
	public int	gunAmmoPrice;
	public int	gunPrice;
	public String	gunName;

	public int	missileDamage;
	public int	maxMissiles;
	public int	missileCoolTime;
	public int	missileAmmoPrice;
	public int	missilePrice;
	public String missileName;

	public int	hp;
	public int	rounds;
	public int	missiles;
	public int	armorId;
	public int 	missileId;
	public int	gunId;
	
	public int	maxHp;
	public int	defense;
	public int	repairPrice;
	public int	armorPrice;
	public String armorName;
	
	/**
	 * armorId, missileId and gunId start at 1 because they are the record ids the read methods look
	 * up.
	 */
	public void setDefaults() {
		coins = 1000;
		briefedMission = -1;
		turnCount = 0;
		armorId=1;
		missileId=1;
		gunId=1;
	}
	
	public void resetCurrent() {
		// Only meaningful once readArmor and the other read methods have set maxHp, maxRounds and
		// maxMissiles.
		hp = maxHp;
		rounds = maxRounds;
		missiles = maxMissiles;
	}
	
	public void applyDamage(int dmg){
		// Damage lost is dmg squared over (2 × defense + dmg), rounded down: dmg 10 against
		// defense 5 gives 100 / 20 = 5 hp, while dmg 2 against defense 5 gives 4 / 12 = 0.
		hp-=(dmg*dmg)/(defense*2+dmg);
	}
	
	public void writeToStore(SaveStore store){
		// The write order must match readFromStore, because the store is read back field by field
		// in sequence.
		store.writeInt(coins);
		store.writeInt(briefedMission);
		store.writeInt(turnCount);
		store.writeInt(gunId);
		store.writeInt(missileId);
		store.writeInt(armorId);
	}
	
	public void readFromStore(SaveStore store){
		coins = store.readInt();
		briefedMission = store.readInt();
		turnCount = store.readInt();
		gunId=store.readInt();
		missileId=store.readInt();
		armorId=store.readInt();
	}
	
	/**
	 * Each load replaces the reader's data, so each block is read straight after its own chunk.
	 * Chunk 0 is keyed by armorId, chunk 10 by missileId, and chunk 2 by gunId.
	 */
	public void readAll(TextDataReader etc){
		etc.load("textETC",0);
		readArmor(etc);
		etc.load("textETC",10);
		readMissile(etc);
		etc.load("textETC",2);
		readGun(etc);
	}
	
	public void readGun(TextDataReader etc){
		etc.seekRecord(gunId);
		// The values indices follow the order of the '+' values on the record line that seekRecord
		// parsed.
		gunDamage=etc.values[0];
		maxRounds=etc.values[1];
		gunCoolTime=etc.values[2];
		gunAmmoPrice=etc.values[3];
		gunPrice=etc.values[4];
		gunName=etc.readTextToken();
	}
	
	public void readMissile(TextDataReader etc){
		etc.seekRecord(missileId);
		missileDamage=etc.values[0];
		maxMissiles=etc.values[1];
		missileCoolTime=etc.values[2];
		missileAmmoPrice=etc.values[3];
		missilePrice=etc.values[4];
		missileName=etc.readTextToken();
	}
	
	public void readArmor(TextDataReader etc){
		etc.seekRecord(armorId);
		maxHp=etc.values[0];
		defense=etc.values[1];
		repairPrice=etc.values[2];
		armorPrice=etc.values[3];
		armorName=etc.readTextToken();
	}
}
