/*
 * Callback pair through which UploadErrorManager reports success or failure, echoing the request
 * code and the save path.
 */
package com.pelnemex.errorinfo;

public interface UploadErrorResult {
	public void UploadResult(int request,String savePath);


	public void UploadResultFailed(int request, String savePath);


}
