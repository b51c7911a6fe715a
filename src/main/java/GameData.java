import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings, the saved game and the data files. The settings and the saved game are kept in one
 * record of a record store, laid out in saveData: 0 sound, 1 vibration, 2 extra option, 3 detail
 * level, 4 highest level, 5/6 progress, 8 saved state, 9 the saved game's level.
 */
public class GameData
{
	static boolean soundOn = true;
	static boolean vibrationOn = true;
	static boolean extraOption;
	static int savedState;
	/** The level played, 1-based. */
	static int currentLevel = 1;
	static int highestLevel = 1;
	static int progress;
	/** Makes the next save() write the saved game as well as the settings. */
	static boolean saveAll;
	static byte[] saveData = new byte[10];
	static ResourceReader resources = new ResourceReader();
	static final String storeName = "GameData";
	static boolean storeRead;

	static Image loadImage(String name) throws java.io.IOException
	{
		return Image.createImage(name);
	}

	/**
	 * Reads the stored record into saveData and the settings. The first read also restores the
	 * saved game, so play starts at its level; later reads leave the level being played alone.
	 */
	static void refresh()
	{
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				saveData = store.getRecord(1);
				soundOn = saveData[0] > 0;
				vibrationOn = saveData[1] > 0;
				extraOption = saveData[2] > 0;
				GameCanvas.detailLevel = saveData[3];
				if (!storeRead) {
					highestLevel = saveData[4];
					progress = GameCanvas.toUnsignedShort(saveData[5], saveData[6]);
					savedState = saveData[8];
					if (savedState == 1) {
						currentLevel = saveData[9];
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		storeRead = true;
	}

	/**
	 * Writes the settings into saveData, and with saveAll also the saved game, then stores it.
	 */
	static void save()
	{
		saveData[0] = (byte) (soundOn ? 1 : 0);
		saveData[1] = (byte) (vibrationOn ? 1 : 0);
		saveData[2] = (byte) (extraOption ? 1 : 0);
		saveData[3] = GameCanvas.detailLevel;
		if (saveAll) {
			saveData[4] = (byte) highestLevel;
			byte[] progressBytes = GameCanvas.toBytes(progress);
			saveData[5] = progressBytes[0];
			saveData[6] = progressBytes[1];
			saveData[8] = (byte) savedState;
			saveData[9] = (byte) currentLevel;
			saveAll = false;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}
}
