/*
 * Holds storage figures as plain values: total, free, internal total and internal free as floats,
 * and SD card total and free as longs. Each getter and setter reads or writes one public field, so
 * field access and accessor calls always see the same value.
 */
package com.norvabex.nativediagnostic.libs.oneDiagLib.internalstorage;

public class StorageStatus {
	public float TotalStorage = 0;
	public float FreeStorage = 0;
	public float internalTotalStorage = 0;
	public float internalFreeStorage = 0;
	/**
	 * The SD card figures are longs, so large whole values keep their exact digits where a float
	 * would round them; all six fields start at zero until set.
	 */
	public long sdTotal = 0;
	public long sdFree =0;
	
	public StorageStatus() {
	}
	public float getInternalTotalStorage() {
		return internalTotalStorage;
	}
	public void setInternalTotalStorage(float internalTotalStorage) {
		this.internalTotalStorage = internalTotalStorage;
	}
	public float getInternalFreeStorage() {
		return internalFreeStorage;
	}
	public void setInternalFreeStorage(float internalFreeStorage) {
		this.internalFreeStorage = internalFreeStorage;
	}
	public float getTotalStorage() {
		return TotalStorage;
	}
	public void setTotalStorage(float totalStorage) {
		TotalStorage = totalStorage;
	}
	public float getFreeStorage() {
		return FreeStorage;
	}
	public void setFreeStorage(float freeStorage) {
		FreeStorage = freeStorage;
	}
	
	public void setSDCardTotalStorage(long total) {
		sdTotal = total;
	}
	
	public long getSDCardTotalStorage() {
		return sdTotal;
	}
	
	public void setSDCardFreeStorage(long free) {
		sdFree = free;
	}
	
	public long getSDCardFreeStorage() {
		return sdFree;
	}
}
