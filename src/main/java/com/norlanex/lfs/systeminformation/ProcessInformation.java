package com.norlanex.lfs.systeminformation;

import android.os.Debug;

public class ProcessInformation {
	/** プロセス内の使用メモリを取得する
		{
			"native": {
				"limit":(Native Heap のサイズ),
				"used":(Native Heap の使用済みサイズ),
				"free":(Native Heap の未使用サイズ)
			},
			"dalvik": {
				"limit":(Java Heap の最大サイズ),
				"total":(Java Heap の割り当てサイズ),
				"used":(Java Heap の使用済みサイズ (total - free)),
				"free":(Java Heap の割り当て済みのうち未使用のサイズ)
			}
		}
	*/
	public static String getProcessMemoryInfo () {
		StringBuffer buff = new StringBuffer();
		Runtime runtime = Runtime.getRuntime();
		
		buff.append("{");
			buff.append("\"native\": {");
				buff.append("\"limit\":" + Debug.getNativeHeapSize() + ",");
				buff.append("\"used\":" + Debug.getNativeHeapAllocatedSize() + ",");
				// The last key omits the comma so the JSON stays valid.
				buff.append("\"free\":" + Debug.getNativeHeapFreeSize());
			buff.append("},");
			buff.append("\"dalvik\": {");
				buff.append("\"limit\":" + runtime.maxMemory() + ",");
				buff.append("\"total\":" + runtime.totalMemory() + ",");
				// Values are read separately and may shift between calls, so used plus free can
				// differ from total. E.g. total 64MB, free 16MB gives used 48MB.
				buff.append("\"used\":" + (runtime.totalMemory() - runtime.freeMemory()) + ",");
				buff.append("\"free\":" + runtime.freeMemory());
			buff.append("}");
		buff.append("}");
		
		return buff.toString();
	}
}
