/*
 * Shared static helpers and state: a label table read by id, image loading that gives null on
 * failure, a non-negative random source, and a single-record store read and write. Other code
 * reads and writes frameCycle, soundOn and progress.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
	public static boolean soundOn;
	public static byte frameCycle = 0;
	public static int progress = 0;

	/**
	 * Label ids of the piece names shown in manual placement, entries 31 to 34 of labels.
	 */
	public static final short[] unitLabels;

	static {
		unitLabels = new short[]{31, 32, 33, 34};
	};

	private static String[] labels = {
			"新的战役",//0
			"返回战场",//1
			"游戏帮助",//2
			"英雄榜",//3
			"游戏设置",//4
			"关于",//5
			"",//6
			"退出游戏",//7
			"关于信息\n蓝海游戏提供\n赵一凡荣誉出品\n客服方式\n00000000000\nservice@games.example",//8
			"游戏帮助\n\n方向键或数字键2、4、6、8控制移动\n确认键或数字键5：确认或开火\n数字7键：旋转1键：取消\n\n",//9
			"使用规则",//10
			"操作方法",//11
			"客服信息",//12
			"",//13
			"",//14
			"",//15
			"",//16

			"音效",//17
			"读取",//18
			"确认",//19
			"取消",//20
			"请输入姓名：",//21
			"选择",//22
			"取消",//23
			"",//24
			"开",//25
			"关",//26
			"",//27
			"",//28
			"",//29
			"",//30
			"自走炮",//31
			"大口加农",//32
			"导弹架",//33
			"火箭炮",//34
			""
	};

	private static Random random = new Random();

	/**
	 * There is no range check, so an id outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public final static String getLabel(int id) {
		return labels[id];
	}

	/**
	 * Any load failure is swallowed and returns null, so callers must handle a null image.
	 */
	public static final Image createImage(String filename) {
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception e) {
		}
		return image;
	}

	public static int nextPositiveInt() {
		// Shifting left and then unsigned right clears the sign bit, giving 0 to
		// Integer.MAX_VALUE; for example, -1 becomes Integer.MAX_VALUE.
		return (random.nextInt() << 1) >>> 1;
	}

	// Reads record 1 when isGet, otherwise replaces the store's content with data
	public static final byte[] accessRecord(boolean isGet, byte[] data, String recordStoreName) {
		byte[] ret = null;
		// A write with null data returns before the store is deleted.
		if ((null == data) && !isGet) {
			return null;
		}
		if (!isGet) {
			try {
				// Deleting first leaves the reopened store empty, so the write normally goes
				// through addRecord and becomes record 1.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
			}
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(
					recordStoreName, true);

			// Reading an empty store leaves ret null.
			if (rs.getNumRecords() == 0) {
				if (!isGet) {
					rs.addRecord(data, 0, data.length);
				}
			} else if (isGet) {
				ret = rs.getRecord(1);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}

			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e1) {
				}
			}
		}
		return ret;
	}
}
