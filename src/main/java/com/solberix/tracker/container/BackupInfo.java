package com.solberix.tracker.container;

import com.solberix.tracker.utils.SocialUtility;

import java.text.DateFormat;
import java.util.Date;

/**
 * One online backup as the server lists it: its id, creation time, the device that made it and
 * its size in bytes.
 */
public class BackupInfo {
	private String id;
	private String date;
	private String device;
	private Long size;
	
	public BackupInfo(String id, String date, String device, Long size){
		this.id = id;
		this.date = date;
		this.device = device;
		this.size = size;
	}

	public String getId() {
		return id;
	}

	/**
	 * The creation time as the device shows it, see convertDateTime.
	 */
	public String getDate() {
		return convertDateTime(date);
	}

	public String getDevice() {
		return device;
	}

	/**
	 * The size in kilobytes, rounded up, so a backup of a few bytes still shows as 1.
	 */
	public long getSize() {
		// Rounds up to whole kilobytes: 1 byte gives (1 + 1023) / 1024 = 1, 1024 bytes give 1,
		// 1025 give 2, and 0 bytes give 0.
		return (size + 1023) / 1024;
	}

	/**
	 * Turns the server's UTC time ("2020-01-02T03:04:05Z") into the device's local date and time
	 * in its own format. Text that does not parse is returned as it is.
	 */
	public static String convertDateTime(String serverDateTime){
		Date date = SocialUtility.convertStringTimeToDate(serverDateTime);
		if (date == null){
			return serverDateTime;
		}
		// Medium date with short time, in the device's default locale and time zone.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
