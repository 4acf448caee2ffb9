/*
 * Keeps one shared receipt-capture session per loyalty page. getInstance returns the current
 * instance and replaces it when it is given a different non-null page id. createFile names each
 * new photo in the app cache directory and records its path. saveReceiptInformation serializes the
 * paths, count, capture time, id and amount into a details file for that page, and the
 * getReadyForUpload methods read that file back. restartReceiptList ends the session by deleting
 * the photos, the stored preference values and the details file.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LPReceiptUtil {
    public static final String NUMBER_OF_CAPTURES = "number_of_receipt_captures";
    public static final String CAPTURED_TIME = "receipt_captured_time";
    
	/**
	 * Absolute paths of the captured images, in capture order; createFile also locks on this list.
	 */
	private final ArrayList<String> mFileNames = new ArrayList<String>();
	private Context mContext;
	private int mNumberOfCaptures;
	private long mCapturedTimeInMillis;
	private static LPReceiptUtil sInstance;
	private String mUploadImageUrl;
	private String mPageId;
	private int mReceiptId;
	private double mAmount;
	private UploadStep mUploadStep;
	
	public void setReceiptId(int receiptId) {
		mReceiptId = receiptId;
	}
	
	public int getReceiptId() {
		return mReceiptId;
	}
	
	public void setUploadStep(UploadStep uploadStep) {
		mUploadStep = uploadStep;
	}
	
	public UploadStep getUploadStep() {
		return mUploadStep;
	}

	public enum UploadStep {
		MULTIPART_START, RECEIPT_URL_START
	}
	
	public void setUploadImageUrl(String uploadImageUrl) {
		this.mUploadImageUrl = uploadImageUrl;
	}
	
	public String getUploadImageUrl() {
		return mUploadImageUrl;
	}
	
	public static synchronized LPReceiptUtil getInstance(Context context, String pageId) {
		// A null pageId never replaces the existing instance, so a caller without a page id gets
		// whichever page was last set up.
		if(sInstance == null || (pageId != null && !pageId.equals(sInstance.mPageId))) {
			sInstance = new LPReceiptUtil(context, pageId);
		}
		
		return sInstance;
	}
	
	public LPReceiptUtil(Context context, String pageId) {
		mContext = context.getApplicationContext();
		mPageId = pageId;
	    // Restores the count and time from preferences; if no time is stored, the current time is
	    // used.
	    mNumberOfCaptures = PreferencesWrapper.getIntValue(NUMBER_OF_CAPTURES, 0);
	    mCapturedTimeInMillis = PreferencesWrapper.getLongValue(CAPTURED_TIME, System.currentTimeMillis());
	}
	
	public void restartReceiptList() {
		try {
			// Works on a copy so the field list is already empty before any delete runs.
			ArrayList<String> tempFilenames = new ArrayList<String>(mFileNames);
			mFileNames.clear();
			for(String fileName : tempFilenames) {
				File file = new File(fileName);
				if(file.exists()) {
					file.delete();
				}
			}
		}  finally {
			// The finally block resets the preferences, the details file and the fields even if a
			// delete throws, so the next createFile starts at count 0 with a new timestamp.
			PreferencesWrapper.removeValue(NUMBER_OF_CAPTURES);
			PreferencesWrapper.removeValue(CAPTURED_TIME);
			PreferencesWrapper.commit();
			clearAllReadyForUploadReceipts();
			mNumberOfCaptures = 0;
			mCapturedTimeInMillis = 0;
			mUploadStep = null;
		}
	}

	public void saveReceiptInformation() {
		LPReceiptDetails details = new LPReceiptDetails();
		details.setFileNames(mFileNames);
		details.setNumParts(mNumberOfCaptures);
		details.setCapturedAt(mCapturedTimeInMillis);
		// mReceiptId defaults to 0, so the capture time is used only after a negative id has been
		// set; the int cast keeps just the low 32 bits of the millisecond value.
		if(mReceiptId > -1) {
			details.setId(mReceiptId);
		} else {
			details.setId((int) mCapturedTimeInMillis);
		}
		String basePath = getTempDirectoryPath();
		details.setFolderPath(basePath+"/"+mCapturedTimeInMillis);
		details.setStatus(ILPPageData.CreditStatus.READY_FOR_UPLOAD);
		details.setAmount(mAmount);
		
		String registrationDetailsFileName = getReceiptDetailsFileName();
		Utils.FileManager.saveObjectToFile(registrationDetailsFileName, details, mContext);
	}
	
	public LPReceiptDetails getReadyForUploadReceipt() {
		String receiptDetailsFileName = getReceiptDetailsFileName();
		LPReceiptDetails details = (LPReceiptDetails) Utils.FileManager.getObjectFromFile(receiptDetailsFileName, mContext);

		return details;
	}

	public HashMap<String, LPReceiptDetails> getReadyForUploadReceipts() {
		String receiptDetailsFileName = getReceiptDetailsFileName();
		Object storedObject = Utils.FileManager.getObjectFromFile(receiptDetailsFileName, mContext);
		// The file may hold either a single LPReceiptDetails or a map. A single object is wrapped
		// in a new map keyed by the details file name, and a null result becomes an empty map.
		@SuppressWarnings("unchecked")
		HashMap<String, LPReceiptDetails> fileNamesToDetails = storedObject instanceof LPReceiptDetails ? null : (HashMap<String, LPReceiptDetails>) storedObject;
		
		if(fileNamesToDetails == null) {
			fileNamesToDetails = new HashMap<String, LPReceiptDetails>();
		}
		if(storedObject instanceof LPReceiptDetails) {
			fileNamesToDetails.put(receiptDetailsFileName, (LPReceiptDetails) storedObject);
		}
		return fileNamesToDetails;
	}
	
	private void clearAllReadyForUploadReceipts() {
		String receiptDetailsFileName = getReceiptDetailsFileName();
		Utils.FileManager.deleteObjectFile(receiptDetailsFileName, mContext);
	}
	
	public void setAmount(double amount) {
		mAmount = amount;
	}
	
	private String getReceiptDetailsFileName() {
		// There is one details file per page id, so saving again for the same page overwrites the
		// earlier record.
		return "loyaltyProgramRegistrationDetails_"+mPageId;
	}
	
	public File createFile() {
		File file = null;
		
		synchronized (mFileNames) {
			// The first capture of a session fixes the timestamp that all of its files share; the
			// third photo, for example, becomes <cache>/<time>_receipt_2.jpg.
			if(mNumberOfCaptures == 0) {
				mCapturedTimeInMillis = System.currentTimeMillis();
			}
			
			String basePath = getTempDirectoryPath();
			file = new File(basePath+"/"+mCapturedTimeInMillis+"_receipt_"+mNumberOfCaptures+".jpg");
			mFileNames.add(file.getAbsolutePath());
			++mNumberOfCaptures;
		}
		
		return file;
	}

	protected String getTempDirectoryPath() {
		File cacheDir = mContext.getCacheDir();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	} 

	/**
	 * Returns the internal list itself, so callers see later captures and the clearing done by
	 * restartReceiptList.
	 */
	public List<String> getImages() {
		return mFileNames;
	}

	public int getNumberOfCaptures() {
		// Counts the paths in this instance's list, not the mNumberOfCaptures value restored from
		// preferences.
		return mFileNames.size();
	}
}
