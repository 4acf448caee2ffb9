/*
 * Serializable holder for one receipt: its id, its captured image file names and part count, its
 * capture time, folder path, credit status and amount. Each setter stores its value as given
 * without validation, and each getter returns the stored value. Until a setter runs, the numbers
 * read as zero and the objects read as null. Nothing here links the file-name list to the part
 * count, so keeping them consistent is up to the code that fills this object.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class contains all details for one receipt: image file names, amount, status and capture time.
 */

public class LPReceiptDetails implements Serializable {
    private int mId;
    /**
     * The list is stored and returned by reference, not copied, so changes the caller makes to it
     * later show up here.
     */
    private ArrayList<String> mFileNames;
    private int mNumParts;
    private long mCapturedAt;
    private String mFolderPath;
    /**
     * Null until setStatus is called.
     */
    private ILPPageData.CreditStatus mStatus;
    private double mAmount;

    public void setFileNames(ArrayList<String> fileNames) {
        this.mFileNames = fileNames;
    }

    public void setNumParts(int numParts) {
        this.mNumParts = numParts;
    }

    public void setCapturedAt(long capturedAt) {
        this.mCapturedAt = capturedAt;
    }

    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }

    public void setStatus(ILPPageData.CreditStatus status) {
        this.mStatus = status;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public ArrayList<String> getFileNames() {
        return mFileNames;
    }

    public int getNumParts() {
        return mNumParts;
    }

    public long getCapturedAt() {
        return mCapturedAt;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public ILPPageData.CreditStatus getStatus() {
        return mStatus;
    }

    public void setAmount(double amount) {
        this.mAmount = amount;
    }

    public double getAmount() {
        return mAmount;
    }
}
