/*
 * Persists app data in an "Obvolor" folder on external storage: a timestamped text log that
 * saveLogging appends to, the pending transmit queue of DataToSend saved to and restored from a
 * data file, and a single serialized string in an app-data file. Object reads go through
 * openObjectStream, which refuses any class outside a short allow-list before resolving it. Saving
 * and loading the queue both wait until MBData.StartAppTimeinMills is set and more than
 * MBConstants.TIME_SAVE_OK milliseconds have passed since it. Loading appends to the live queue
 * and then deletes the file, so a later load finds data only if a save happened in between.
 * Failures are caught and logged, so none of the public methods throws a checked exception.
 */
package com.obvolor.my_bodyguard.Service;

import android.os.Environment;
import android.util.Log;

import com.obvolor.my_bodyguard.Service.Data.DataToSend;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileManager implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Cached log file handle; saveLogging sets it back to null after every write attempt, so each
	 * call rebuilds the File and reopens it in append mode.
	 */
	static File logFile = null;	
	private static final String TAG = "Filemanager";

	/**
	 * Before loading each class named in the stream, resolveClass checks its name with
	 * isPermittedClassName, and any dynamic proxy is rejected outright; a refused class reaches
	 * the caller as an InvalidClassException from readObject.
	 */
	private static ObjectInputStream openObjectStream(FileInputStream fis) throws IOException {
		return new ObjectInputStream(fis) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isPermittedClassName(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in data file");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Proxy classes are not supported in data file");
			}
		};
	}

	/**
	 * Leading '[' characters are stripped so arrays are judged by their element type, a one-letter
	 * remainder is a primitive type code, and "L...;" descriptors are unwrapped. For example
	 * "[Ljava.lang.String;" becomes "java.lang.String" and passes, and "[I" reduces to "I" and
	 * passes, while any java.util class other than ArrayList is refused.
	 */
	private static boolean isPermittedClassName(String name) {
		String element = name;
		while (element.startsWith("[")) {
			element = element.substring(1);
		}
		if (element.length() == 1) {
			return true;
		}
		if (element.startsWith("L") && element.endsWith(";")) {
			element = element.substring(1, element.length() - 1);
		}
		return element.equals("java.util.ArrayList")
				|| element.startsWith("java.lang.")
				|| element.startsWith("com.obvolor.my_bodyguard.");
	}

	
	public static void saveLogging(String LogData) {
		// Nothing is written unless the logging setting is on; when storage is not mounted the
		// message is dropped and only an Android log error is written.
		if(AppSettings.settingLoggingOn == true) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	{														// We can read and write the media
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir=new File(root + "/Obvolor"); 
				myDir.mkdirs();
			        
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss",Locale.getDefault());
				String currentDateandTime = sdf.format(new Date());
			        
				// Because logFile is reset after each write below, this block runs on every call;
				// if createNewFile fails, the failure is only logged and the append is still
				// tried.
				if (logFile == null) {
					logFile = new File(myDir, "MBLog.txt");
					if (!logFile.exists())  {
						try {
					        	logFile.createNewFile();			// Create new file
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    		Log.e(TAG, "AppendLog - Failed to create new logfile :" + e.toString());
					    	}
					}
			       
					// Opens in append mode and try-with-resources closes the writer; each entry
					// ends with "\r\n" and newLine() adds a further separator, so a blank line
					// follows every entry.
					try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
						buf.append(currentDateandTime + " - " + LogData + "\r\n");
						buf.newLine();
						logFile = null;
					} catch (Exception e) {
						Log.e(TAG, "AppendLog - Failed to write new data to file :" + e.toString());
						logFile = null;
					}
			    }
			} else {
				Log.e(TAG, "Cannot save Logdata to external SD card");
			}
		}
	}

	public static void saveExtraLogging(String LogData) {
	}
	
	/**
	 * Overwrites the data file with the whole transmit queue as one serialized object. With
	 * TIME_SAVE_OK at 30000, a call 20 s after start is skipped and a call 31 s after start saves.
	 */
	public static void SaveDataToFile() {
		long actualTime = System.currentTimeMillis();
		if(MBData.StartAppTimeinMills > 0 ) {
			if((actualTime - MBData.StartAppTimeinMills) > MBConstants.TIME_SAVE_OK) {
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	{														// We can read and write the media
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir=new File(root + "/Obvolor"); 
					myDir.mkdirs();
				        
					// With an empty queue the existing file is not rewritten; only a log line is
					// produced.
					if(DataToSend.TxDataQueue.size() > 0) {
				        
						File mFileName = new File(myDir, "MBFailData.ser");
						if (!mFileName.exists())  {
					    	try {
					            mFileName.createNewFile();			// Create new file
					        } catch (Exception e) {
					            e.printStackTrace();
					            FileManager.saveLogging("SaveDataToFile _ createNewFile exception = " + e.toString());
					         }
					    }
				        
					    // FileOutputStream without append truncates the file, so only the latest
					    // snapshot of the queue is kept.
					    try (FileOutputStream fos = new FileOutputStream(mFileName);
					    	ObjectOutputStream os = new ObjectOutputStream(fos)) {
					    	os.writeObject(DataToSend.TxDataQueue);
					    	FileManager.saveLogging("SaveDataToFile _ Object list saved to file, size = " + DataToSend.TxDataQueue.size());
					    } catch (Exception e) {
					    	e.printStackTrace();
					    	FileManager.saveLogging("SaveDataToFile exception = " + e.toString());
					    }
				    
					} else {
						FileManager.saveLogging("SaveDataToFile _ No Objects saved to file, size = 0");
				    }
				}
			}
		}
	}
	
	/**
	 * Restores a snapshot written by SaveDataToFile by adding its entries after those already in
	 * the live queue, behind the same start-time gate.
	 */
	public static void LoadDataFromFile() {
		long actualTime = System.currentTimeMillis();
		if(MBData.StartAppTimeinMills > 0 ) {
			if((actualTime - MBData.StartAppTimeinMills) > MBConstants.TIME_SAVE_OK) {
				FileManager.saveLogging("LoadDataFromFile");
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir=new File(root + "/Obvolor"); 
				myDir.mkdirs();
				        
				File mFileName = new File(myDir, "MBFailData.ser");
				ArrayList<DataToSend.TxData> mRxDataList = new ArrayList<DataToSend.TxData>();
				// A missing file reports length 0 and takes the else branch; a read error is
				// logged and the queue keeps what it already held.
				if (mFileName.length() > 0 )  {
					try (FileInputStream fis = new FileInputStream(mFileName);
					  	ObjectInputStream is = openObjectStream(fis)) {
					  	mRxDataList = (ArrayList<DataToSend.TxData>) is.readObject();
					  	FileManager.saveLogging("FilemanagerLoadDataFromFile _ Objects loaded read file, size = " + mRxDataList.size());
					  	DataToSend.TxDataQueue.addAll(mRxDataList);
					} catch (Exception e) {
						Log.e(TAG, "AppendLog - Failed to load to serial object file :" + e.toString());
					}
						    
					FileManager.saveLogging("FilemanagerLoadDataFromFile _ Objects loaded from file, Total queue size = " + DataToSend.TxDataQueue.size());
				} else {
					FileManager.saveLogging("FilemanagerLoadDataFromFile _ File does not exist or is empty");
				}
		        
			    // Remove the old file
			    if (mFileName.exists())  {
			    	// The file is deleted whether or not the read succeeded, so an unreadable
			    	// snapshot is dropped and not retried on the next load.
			    	mFileName.delete();
			    }
			}
		}
	}
	
	/**
	 * Returns the string stored by SavePhoneDataToFile, or null when reading fails, for example
	 * when FileInputStream throws because the file is missing or when the cast throws because the
	 * stream holds a non-String.
	 */
	public static String GetImsiNumberFromFile() {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir=new File(root + "/Obvolor"); 
		myDir.mkdirs();
		        
		File mFileName = new File(myDir, "MBAppData.info");
		if (mFileName.getTotalSpace() > 0 )  {
			try (FileInputStream fis = new FileInputStream(mFileName);
			  	ObjectInputStream is = openObjectStream(fis)) {
			  	return (String) is.readObject();
			  	
			} catch (Exception e) {
				Log.e(TAG, "AppendLog - Failed to load to imsi number from file :" + e.toString());
			}
		}
		return null;
	}

	/**
	 * Replaces the file contents with one serialized String, which GetImsiNumberFromFile can read
	 * back because java.lang classes pass the allow-list; if storage is not mounted, nothing is
	 * written or logged.
	 */
	public static void SavePhoneDataToFile(String imsiNumber) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	{														// We can read and write the media
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir=new File(root + "/Obvolor"); 
					myDir.mkdirs();
				        
					File mFileName = new File(myDir, "MBAppData.info");
					if (!mFileName.exists())  {
				    	try {
				            mFileName.createNewFile();			// Create new file
				        } catch (Exception e) {
				            e.printStackTrace();
				            Log.e(TAG, "AppendLog - Failed to create new data file :" + e.toString());
				            FileManager.saveLogging("SavePhoneDataToFile _ createNewFile exception = " + e.toString());
				         }
				    }
				        
				    try {
				    	FileOutputStream fos = new FileOutputStream(mFileName);
				    	ObjectOutputStream os = new ObjectOutputStream(fos);
				    	os.writeObject(imsiNumber);
				    	os.close();
				    	FileManager.saveLogging("SavePhoneDataToFile _ Imsi number saved.... ");
				    } catch (Exception e) {
				    	e.printStackTrace();
				    	Log.e(TAG, "SavePhoneDataToFile exception = " + e.toString());
				    	FileManager.saveLogging("SavePhoneDataToFile exception = " + e.toString());
				    }
			}
		}
 
	

	
}
