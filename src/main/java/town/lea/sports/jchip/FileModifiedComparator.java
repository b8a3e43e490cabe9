package town.lea.sports.jchip;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first.
 */
final class FileModifiedComparator implements Comparator {
	/**
	 * ファイルタイムスタンプ比較
	 * @param Object arg0 比較元ファイル
	 * @param Object arg1 比較先ファイル
	 * @return int 比較結果
	 */
	@Override
	public int compare(Object arg0, Object arg1) {
		File file1 = (File) arg0;
		File file2 = (File) arg1;

		return compareLastModified(file1, file2);

	}
	public int compareLastModified(File file1, File file2) {
		// Equal timestamps return 0, so files of the same time keep their order.
		return Long.compare(file1.lastModified(), file2.lastModified());
	}
}
