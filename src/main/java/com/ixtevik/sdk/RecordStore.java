/*
 * Keeps numbered byte records as files named "r" plus the id inside the app's private directory
 * "rms_" plus the store name. A "config" file in the same directory holds the last-modified time,
 * the record count and each record's size. openRecordStore loads config into memory. Adding,
 * setting and deleting records write the data files at once but change only the in-memory count
 * and sizes. closeRecordStore writes those back, so the count and sizes persist only if the store
 * is closed. IxteVikClient.rmsActivity must be set before opening or deleting a store.
 */
package com.ixtevik.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class RecordStore {

	private String recordName = "";

	private File mFile = null;

	/**
	 * Entry i holds the byte length of record i+1.
	 */
	private Vector<Integer> size = new Vector<Integer>();

	private int recordNum = 0;

	private int curId;

	/**
	 * Stored first in config and updated by every successful change.
	 */
	private long lastModifiedTime = 0;

	private RecordStore()
	{
	}

	public String getName()
	{
		return this.recordName;
	}

	static public String[] listRecordStores()
	{
		return null;
	}

	static public void deleteRecordStore(String recordStoreName)
	{
		Activity activity = IxteVikClient.rmsActivity;
		// getDir creates the directory if it is absent, so the exists check passes even for a
		// store that was never used.
		File dir = activity.getDir("rms_" + recordStoreName,Activity.MODE_PRIVATE);
		if (dir.exists())
		{
			String[] fileNames = dir.list();
			for (int i = 0; i < fileNames.length; i++)
			{
				File f = new File(dir, fileNames[i]);
				f.delete();
			}
			dir.delete();
		}
	}

	public int getNextRecordID()
	{
		// Ids run from 1 to recordNum, so the next record added takes recordNum + 1.
		return recordNum + 1;
	}

	public int getNumRecords()
	{
		return recordNum;
	}

	/**
	 * Rewrites config only if it already exists. The layout is a long time, an int count, then one
	 * int per stored size.
	 */
	public void closeRecordStore()
	{
		File infoFile = new File(mFile, "config");
		try
		{
			if (infoFile.exists())
			{
				FileOutputStream fos = new FileOutputStream(infoFile);
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(ba);
				dos.writeLong(lastModifiedTime);
				dos.writeInt(recordNum);
				for (int i = 0; i < size.size(); i++)
				{
					dos.writeInt(size.elementAt(i));
				}
				fos.write(ba.toByteArray());
				fos.close();
				ba.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Later record files are renamed down by one to keep ids contiguous from 1. Deleting 2 of 4
	 * renames r3 to r2, then r4 to r3.
	 */
	public void deleteRecord(int recordId)
	{
		File f = new File(mFile, "r" + Integer.toString(recordId));
		f.delete();
		for (int i = recordId + 1; i <= recordNum; i++)
		{
			File f1 = new File(mFile, "r" + Integer.toString(i - 1));
			File f2 = new File(mFile, "r" + Integer.toString(i));
			f2.renameTo(f1);
		}
		// record ids start at 1, sizes are stored from index 0
		if (recordId >= 1 && recordId <= size.size())
		{
			size.remove(recordId - 1);
		}
		lastModifiedTime = System.currentTimeMillis();
		recordNum--;
	}

	/**
	 * The file name comes from the caller's recordId. The count is raised before the write, so it
	 * also rises when the write fails and is logged. The method returns the new count, not the id.
	 */
	public int addRecord(byte[] data, int offset, int numBytes, int recordId)
	{
		if (
			offset < 0 || offset > data.length ||
			numBytes < 0 || numBytes > data.length)
		{
			throw new IndexOutOfBoundsException();
		}
		recordNum++;
		File f = new File(mFile, "r" + Integer.toString(recordId));
		try
		{
			f.createNewFile();
			FileOutputStream os = new FileOutputStream(f);
			os.write(data, offset, numBytes);
			os.close();
			size.add(numBytes);
			lastModifiedTime = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			Log.e("addRecord", e.toString());
		}
		return recordNum;
	}

	/**
	 * Sizes the buffer from available() and returns null when the file is absent.
	 */
	public byte[] getRecord(int recordId)
	{
		File f = new File(mFile, "r" + Integer.toString(recordId));
		byte[] buf = null;
		if (f.exists())
		{
			try
			{
				FileInputStream is = new FileInputStream(f);
				buf = new byte[is.available()];
				is.read(buf);
				is.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e("getRecord", e.toString());
			}
			catch (IOException e)
			{
				Log.e("getRecord", e.toString());
			}
		}
		return buf;
	}

	/**
	 * Out-of-range ids return 0. A single read fills at most the space after offset, and the
	 * method returns the bytes read.
	 */
	public int getRecord(int recordId, byte[] buffer, int offset)
	{
		if (recordId < 1 || recordId > recordNum)
		{
			return 0;
		}
		File f = new File(mFile, "r" + Integer.toString(recordId));
		int numBytes = 0;
		if (f.exists())
		{
			try
			{
				FileInputStream is = new FileInputStream(f);

				numBytes =
					is.read(buffer, offset, buffer.length - offset);
				is.close();
			}
			catch (FileNotFoundException e)
			{
				Log.e("getRecord", e.toString());
			}
			catch (IOException e)
			{
				Log.e("getRecord", e.toString());
			}
		}
		return numBytes;
	}

	/**
	 * Bounds are checked against the sizes list, not recordNum.
	 */
	public int getRecordSize(int recordId)
	{
		int recordSize = this.size.size();
		if (recordId < 1 || recordId > recordSize)
		{
			return 0;
		}
		return this.size.elementAt(recordId - 1);
	}

	/**
	 * Sums the stored record sizes. The config file is not counted.
	 */
	public int getSize()
	{
		int sz = this.size.size();
		int msize = 0;
		for (int i = 0; i < sz; i++)
		{
			msize += this.size.elementAt(i);
		}
		return msize;
	}

	public void setRecord(int recordId, byte[] newData, int offset,
			int numBytes)
	{
		if (
			offset < 0 || offset > newData.length ||
				numBytes < 0 || numBytes > newData.length)
		{
			throw new IndexOutOfBoundsException();
		}
		File f = new File(mFile, "r" + Integer.toString(recordId));
		try
		{
			// The FileNotFoundException is caught by the IOException handler below, so a missing
			// record leaves the file, sizes and time unchanged.
			if (!f.exists())
			{
				throw new FileNotFoundException();
			}
			FileOutputStream os = new FileOutputStream(f);
			os.write(newData, offset, numBytes);
			os.close();

			System.out.println("numBytes:"+numBytes+"|"+recordId);
			if (recordId > 0)
				size.set(recordId - 1, numBytes);
			lastModifiedTime = System.currentTimeMillis();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static RecordStore openRecordStore(String recordStoreName,boolean createIfNecessary)
	{
		RecordStore r = new RecordStore();

		Activity activity = IxteVikClient.rmsActivity;
		File dir = activity.getDir("rms_" + recordStoreName,Activity.MODE_PRIVATE);
		r.mFile = dir;
		String[] file = dir.list();
		// An empty directory means a new store. Without createIfNecessary, the directory is
		// removed and a NullPointerException is thrown.
		if (file.length == 0)
		{
			if (!createIfNecessary)
			{
				r.mFile.delete();
				Log.w("openRecordStore", "the RecordStore named" + recordStoreName + "doesn't exist");
				throw new NullPointerException();
			}
			File config = new File(r.mFile, "config");
			r.recordName = recordStoreName;
			r.recordNum = 0;
			r.curId = -1;
			r.lastModifiedTime = System.currentTimeMillis();
			try
			{
				config.createNewFile();
				FileOutputStream fos = new FileOutputStream(config);
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(ba);
				dos.writeLong(r.lastModifiedTime);
				dos.writeInt(r.recordNum);
				// One size slot is written although the count is 0. Loading reads only count-many
				// sizes, so this slot is ignored.
				dos.writeInt(0);

				fos.write(ba.toByteArray());
				fos.close();
				ba.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			r.recordName = recordStoreName;
			r.curId = 0;
			File infoFile = new File(r.mFile, "config");

			if (infoFile.exists())
			{
				try
				{
					FileInputStream fis = new FileInputStream(infoFile);

					// available() is used as the config length.
					byte[] configBytes = new byte[fis.available()];

					fis.read(configBytes);

					ByteArrayInputStream ba =
							new ByteArrayInputStream(configBytes);
					DataInputStream dis = new DataInputStream(ba);
					r.lastModifiedTime = dis.readLong();
					r.recordNum = dis.readInt();
					for (int i = 0; i < r.recordNum; i++)
					{
						r.size.addElement(dis.readInt());
					}
					ba.close();
					fis.close();
				}
				catch (FileNotFoundException e)
				{
					Log.e("OpenRecordStore", e.toString());
				}
				catch (IOException e)
				{
					Log.e("OpenRecordStore", e.toString());
				}
			}
		}
		return r;
	}
}
