public class GameState {
	public int	coins;
	public int	selection;
	public int  turnCount;
	
	public int	cost;
	public int	maxArmor;
	public int	weight;
	public int	power;
	public int	agility;
	public String	frontName;

	public int	tier;
	public int	maxFuel;
	public int	stamina;
	public int	mobility;
	public int	reach;
	public String backName;

	public int	hp;
	public int	armor;
	public int	fuel;
	public int	level;
	public int 	speed;
	public int	rank;
	
	public int	maxHp;
	public int	defense;
	public int	attack;
	public int	range;
	public String unitName;
	
	/**
	 * level, speed and rank start at 1 because they are the record ids the read*Block methods look
	 * up.
	 */
	public void setDefaults() {
		coins = 1000;
		selection = -1;
		turnCount = 0;
		level=1;
		speed=1;
		rank=1;
	}
	
	public void resetCurrent() {
		hp = maxHp;
		armor = maxArmor;
		fuel = maxFuel;
	}
	
	public void applyDamage(int dmg){
		// Damage shrinks as defense grows. For example, dmg 10 and defense 5 remove 100/20 = 5 hp.
		// defense*2+dmg must not be zero.
		hp-=(dmg*dmg)/(defense*2+dmg);
	}
	
	/**
	 * Six ints take 24 bytes of the 100-byte save buffer. readFromStore must keep the same order.
	 */
	public void writeToStore(SaveStore store){
		store.writeInt(coins);
		store.writeInt(selection);
		store.writeInt(turnCount);
		store.writeInt(rank);
		store.writeInt(speed);
		store.writeInt(level);
	}
	
	public void readFromStore(SaveStore store){
		coins = store.readInt();
		selection = store.readInt();
		turnCount = store.readInt();
		rank=store.readInt();
		speed=store.readInt();
		level=store.readInt();
	}
	
	/**
	 * Each load replaces the reader's data, so each block is read straight after its own chunk.
	 * Chunk 0 is keyed by level, chunk 10 by speed, and chunk 2 by rank.
	 */
	public void readAll(TextDataReader etc){
		etc.load("textETC",0);
		readThirdBlock(etc);
		etc.load("textETC",10);
		readSecondBlock(etc);
		etc.load("textETC",2);
		readFirstBlock(etc);
	}
	
	public void readFirstBlock(TextDataReader etc){
		etc.seekRecord(rank);
		cost=etc.values[0];
		maxArmor=etc.values[1];
		weight=etc.values[2];
		power=etc.values[3];
		agility=etc.values[4];
		frontName=etc.readTextToken();
	}
	
	public void readSecondBlock(TextDataReader etc){
		etc.seekRecord(speed);
		tier=etc.values[0];
		maxFuel=etc.values[1];
		stamina=etc.values[2];
		mobility=etc.values[3];
		reach=etc.values[4];
		backName=etc.readTextToken();
	}
	
	public void readThirdBlock(TextDataReader etc){
		etc.seekRecord(level);
		maxHp=etc.values[0];
		defense=etc.values[1];
		attack=etc.values[2];
		range=etc.values[3];
		unitName=etc.readTextToken();
	}
}
