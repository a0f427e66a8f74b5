package app.transfer;

import android.content.Context;
import android.os.Environment;

import app.core.AppContextHolder;
import app.logging.Logger;
import app.transfer.HttpServerBase.Request;
import app.transfer.HttpServerBase.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRequestGetHandler {

	// ---------- Private Constants
	// -----------------------------------------------------

	private static final 	String TAG = "CMDUrlRequestGetHandler";

	private static final 	String 		kJsonContentType = "application/json";
	private static final 	int			kExternaliseSummariesThreshold = 2000;
	private static final 	String 		kJsonItemSummariesFile = "summaries.json";
	
	// ---------- Private Variables
	// ------------------------------------------------------

	private				String 		mJsonItemSummariesPath 	= null;
	private 			DataAccess mDataAccess = null;
	private				TransferListener 	mDelegate = null;
	
	
	public UrlRequestGetHandler(DataAccess aDataAccess, TransferListener aDelegate) {
		
		mDataAccess = aDataAccess;
		mDelegate = aDelegate;
		
		File storagePath = AppContextHolder.getContext().getDir("cmd", Context.MODE_PRIVATE);
		
		storagePath.mkdirs();
		mJsonItemSummariesPath = storagePath.getAbsolutePath() + File.separator + kJsonItemSummariesFile;
	}
	
	// ---------------------------------------------------------------------
	// Deal With GET requests from mobile device
	// ---------------------------------------------------------------------
	

	// URLs are of the form: /mode/version/data-set-name/accounts/account-id/item-id
	// or /mode/version/files/data-set-name/item-id
	
	public Response processGetRequest(Request aSession) {

		Response response = null;
		
		logit("processGetRequest, Url:   " + aSession.getUrl());
		logit("processGetRequest, Query: " + aSession.getQueryString());

		// Get the Path and Query args from the URL
		
		String urlPath = aSession.getUrl();
		Map<String, String> urlParams = aSession.getParams();
		
		// Check for a request to see if we are connected
		
		if (urlPath.equals("/ping")) {
			logit("processPutRequest, Recceived PING");
			response = new Response(Status.OK, null, Status.OK.toString());
		} else {
			// Create an item to deal with this request
			UrlRequestItem requestItem = new UrlRequestItem(urlPath, urlParams);
			if (!requestItem.isValid()) {
				response = makeErrorResponseFromResults(1);
			} else {
				// Get the item using the data access component
				if (requestItem.isFileRequest()) {
					response = makeFileResponse(requestItem);
				} else {
					response = processDataAccessRequest(requestItem);
				}
			}
		}
		return response;
	}
	
	// ---------------------------------------------------------------------
	// Process a DataAccess-style Request
	// ---------------------------------------------------------------------
	
	private Response processDataAccessRequest(UrlRequestItem aRequest) {
		
		// Set up the options and results for the data-access call

		int 	dataSet = aRequest.getDataSetId();
		String 	accountId = aRequest.getAccountId();
		String 	itemId = aRequest.getItemId();
		
		// Get the item using the data access component
		
		Response response;
		
		if (accountId == null) {
			
			DataAccess.AccountsResult results;
			results = mDataAccess.getAccounts(dataSet);
			
			response = makeAccountsResponse(results);
			
		} else if (itemId == null) {
			
			DataAccess.SummariesResult results;
			results = mDataAccess.getItemSummaries(dataSet, accountId);
			
			response = makeSummariesResponse(results);
			
		} else {

			DataItem item = new DataItem();
			
			item.setDataType(dataSet);
			item.setAccountId(accountId);
			item.setItemId(itemId);
			
			DataItem items[] = {item};
			
			DataAccess.ItemResult results;
			results = mDataAccess.getItems(items);
			
			response = makeItemResponse(aRequest, results);
		}
		return response;
	}
	
	// ---------------------------------------------------------------------
	// Make the Response for an Item
	// ---------------------------------------------------------------------
	
    private Response makeItemResponse(UrlRequestItem aRequest, DataAccess.ItemResult aResults) {
		
		// See if anything was returned
		
		Response response;
		
		if (aResults == null) {
			
			// No return - report we had an error
			
			logit("makeItemResponse, NULL Item returned");
			
			response = makeErrorResponseFromResults(1);
			
		} else {
			
			int resultCode = aResults.getCode();
			
			if (resultCode != 0) {

				// Results were returned but were not ok

				logit("makeItemResponse, Error status returned: " + resultCode);
				
				response = makeErrorResponseFromResults(resultCode);
				
			} else {
				
				// Extract the data type and the data from the results
				
				String dataType = aResults.getTitle();
				String dataFile = aResults.getSummary();
				
				if (dataType == null || dataType.equals("")) {
					
					// It is a problem if the generator did not assign a content type!
					
					warnit("**** Generator did not assigned content type ****");
					dataType = "text/html";
				}
				
				InputStream 		dataStream;
				
				if (dataFile != null && !dataFile.equals("")) {

					// A Data File Was Returned - Use it

					logit("makeItemResponse, Data File Returned: " + dataFile);

					dataStream = getFileInputStream(dataFile, aRequest.getDataStartOffset(), aRequest.getDataLengthWanted());
					
					if (dataStream == null) {
						response = new Response(Status.INTERNAL_ERROR, null, Status.INTERNAL_ERROR.toString());
						return response;
					}
					
				} else {
					
					DataItem items[] = aResults.getItems();
					
					if (items.length != 1) {
						
						// It is a problem if the generator failed to return an item
						
						logit("makeItemResponse, Unexpected Number of Items: " + items.length);
						
						response = makeErrorResponseFromResults(1);
						return response;
					}
					byte buffer[] = items[0].getRawData();
					
					dataStream = getDataInputStream(buffer);
				}
				
				// Now create the final HTTP response
				
				response = new Response(Status.OK, dataType, dataStream);
			}
		}
		return response;
	}
	
	// ---------------------------------------------------------------------
	// Make the Response for a Set of Summaries
	// ---------------------------------------------------------------------
	
	private Response makeSummariesResponse(DataAccess.SummariesResult aResults) {

		traceit(">> makeSummariesResponse");
		
		// See if anything was returned
		
		Response response;
		if (aResults == null) {
			
			// No return - report we had an error
			
			warnit("<< makeSummariesResponse, NULL Summaries returned");
			
			response = makeErrorResponseFromResults(1);

		} else {
			
			int resultCode = aResults.getCode();
			
			if (resultCode != 0) {
				
				// Results were returned but were not ok
				
				logit("<< makeSummariesResponse, Error status returned: " + resultCode);
				
				response = makeErrorResponseFromResults(resultCode);
				
			} else {
				
				// OK - make a new result
				
				DataItem items[] = aResults.getItems();
				
				if (items == null) {
					
					logit("<< makeSummariesResponse, Returned items are null");
					
					response = new Response(Status.INTERNAL_ERROR, null, Status.INTERNAL_ERROR.toString());
					
				} else {
					
					if (items.length <= kExternaliseSummariesThreshold) {
						
						response = makeSummariesResponseInMemory(items);
					
					} else {
						
						response = makeSummariesResponseUsingFile(items);
					}
					traceit("<< makeSummariesResponse");
				}
			}
		}
		return response;
	}
	
	private Response makeSummariesResponseInMemory(DataItem aItems[]) {
		
		traceit(">> makeSummariesResponseInMemory, Items: " + aItems.length);
		
		// If there is a reasonable number of items then do it in memory
		
		String jsonString = makeJsonStringFromDataItems(aItems);
		
		Response response;
		
		if (jsonString != null) {
		
			response = new Response(Status.OK, kJsonContentType, jsonString);
			
		} else {
			
			response = new Response(Status.INTERNAL_ERROR, null, Status.INTERNAL_ERROR.toString());
		}
		
		traceit("<< makeSummariesResponseInMemory");
		
		return response;
	}

	private Response makeSummariesResponseUsingFile(DataItem aItems[]) {
	
		traceit(">> makeSummariesResponseUsingFile, Items: " + aItems.length);
		
		// If there is a large number of items then save to a file and stream it
		
		InputStream jsonStream = makeJsonStreamFromDataItems(aItems, mJsonItemSummariesPath);
		
		Response response;
		
		if (jsonStream != null) {
		
			response = new Response(Status.OK, kJsonContentType, jsonStream);
			
		} else {
			
			response = new Response(Status.INTERNAL_ERROR, null, Status.INTERNAL_ERROR.toString());
		}
		
		traceit("<< makeSummariesResponseUsingFile");
		return response;
	}

	
	// ---------------------------------------------------------------------
	// Make the Response for a Set of Accounts
	// ---------------------------------------------------------------------
	
	private Response makeAccountsResponse(DataAccess.AccountsResult aResults) {

		Response response;
		
		if (aResults == null) {

			// No return - report we had an error
			
			logit("makeAccountsResponse, NULL Accounts returned");
			
			response = makeErrorResponseFromResults(1);

		} else {
			
			int resultCode = aResults.getCode();
			
			if (resultCode != 0) {
				
				// Results were returned but were not ok
				
				logit("makeAccountsResponse, Error status returned: " + resultCode);
				
				response = makeErrorResponseFromResults(resultCode);
				
			} else {
				
				// OK - make a new result
				
				DataItem items[] = aResults.getItems();
				
				String jsonString = makeJsonStringFromDataItems(items);
				
				if (jsonString != null) {
				
					response = new Response(Status.OK, kJsonContentType, jsonString);
					
				} else {
					
					response = new Response(Status.INTERNAL_ERROR, null, Status.INTERNAL_ERROR.toString());
				}
			}
		}
		return response;
	}
	
	// ---------------------------------------------------------------------
	// Make the Response for a File-Like Request (Map to Data Item)
	// ---------------------------------------------------------------------

	private Response makeFileResponse(UrlRequestItem aRequest) {

		logit("makeFileResponse, Item: " + aRequest.getItemId() + ", Dataset: " + aRequest.getDataSetId());
		
		String path = File.separator + aRequest.getItemId();
		int dataSetType = aRequest.getDataSetId();
		
		logit("makeFileResponse, Path: " + path);
		
		// Start making the response - Get the file input stream
		
		// Only files on the shared storage are served; the canonical path has ".." and links resolved.
		InputStream stream = null;
		try {
			String file = new File(path).getCanonicalPath();
			if (file.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
				stream = getFileInputStream(file, aRequest.getDataStartOffset(), aRequest.getDataLengthWanted());
			}
		} catch (IOException e) {
			logit("makeFileResponse, " + e);
		}
		
		Response response;
		
		if (stream == null) {
			
			// Failed to get stream - assume was a 'not found'
			
			response = new Response(Status.NOT_FOUND, null, Status.NOT_FOUND.toString());
			
		} else {
		
			// Make the response
			
			String mimeType = ContentTypes.getDataSetContentType(path, dataSetType);
			
			response = new Response(Status.OK, mimeType, stream);
		}
		
		return response;
	}
	
	private Response makeErrorResponseFromResults(int aResultsCode) {
		
		Response response;
		
		if (aResultsCode == 1) {
			
			response = new Response(Status.BAD_REQUEST, null, Status.BAD_REQUEST.toString());
			
		} else if (aResultsCode == 204) {
			
			response = new Response(Status.NO_CONTENT, null, Status.NO_CONTENT.toString());
			
		} else {
			
			// Any other error is reported as not found
			
			response = new Response(Status.NOT_FOUND, null, Status.NOT_FOUND.toString());
		}
		
		return response;
	}

	private InputStream getDataInputStream(byte buffer[]) {
	
		// Create an Input Stream Using the Data

		InputStream dataStream;
		
		try {
			dataStream = new ByteArrayInputStream(buffer);
		} catch(Exception e) {
			logit("getDataInputStream, Exception Creating Byte Input Stream: " + e);
			dataStream = null;
		}
		
		return dataStream;
	}
	
	private InputStream getFileInputStream(String aPath, long aStartOffset, int aLength) {
		
		logit("getFileInputStream, Path: " + aPath + ", Start: " + aStartOffset + ", Length: " + aLength);
		
		InputStream dataStream;
		
		try {
			if (aStartOffset == -1) {
				dataStream = new FileInputStream(aPath);
			} else {
				dataStream = new SegmentInputStream(aPath, aStartOffset, aLength);
			}
			
		} catch(Exception e) {
			logit("getFileInputStream, Exception Creating File Input Stream: " + e);
			dataStream = null;
		}
		
		return dataStream;
	}


	// ---------------------------------------------------------------------
	// Convert a set of Data Items to a JSON String
	// ---------------------------------------------------------------------

	private String makeJsonStringFromDataItems(DataItem aItems[]) {
		
		traceit(">> makeJsonFromDataItems");
		
		String jsonItemsStr;
		
		try {
			
			JSONObject jsonRecord = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			JSONObject thisObject;
			
			logit("makeJsonStringFromDataItems, Num Items: " + aItems.length);
			
			for (DataItem thisItem : aItems) {
				thisObject = thisItem.toJson();
				jsonArray.put(thisObject);
			}
			
			traceit(">> makeJsonStringFromDataItems, Items save to json Array: " + aItems.length);
			
			jsonRecord.put("dataItemSummaries", jsonArray);
			
			jsonItemsStr = jsonRecord.toString();
			
		} catch(Exception e) {

			errorit("Exception - makeJsonStringFromDataItems: " + e);
			
			jsonItemsStr = null;
		}
		
		traceit("<< makeJsonStringFromDataItems");

		return jsonItemsStr;
	}
	
	private InputStream makeJsonStreamFromDataItems(DataItem aItems[], String aPath) {
		
		// Create a buffered ouput stream to write the json file
		
		traceit(">> makeJsonStreamFromDataItems, Path: " + aPath);
		
		BufferedWriter jsonFile = null;
		
		try {

			jsonFile = new BufferedWriter(new FileWriter(aPath));
			
			JSONObject thisJsonObject;
			String thisObjectStr;
			
			jsonFile.write("{\"dataItemSummaries\":[");
			
			logit("makeJsonStreamFromDataItems, Num Items: " + aItems.length);
			
			for (int index = 0; index < aItems.length; index++) {
				
				DataItem thisItem = aItems[index];
				
				thisJsonObject = thisItem.toJson();
				thisObjectStr = thisJsonObject.toString();
				
				if (index > 0) {
					jsonFile.write(',');
				}
				
				jsonFile.write(thisObjectStr);
			}
			
			jsonFile.write("]}");
			
			jsonFile.close();
			jsonFile = null;
			
			traceit(">> makeJsonStreamFromDataItems, Items save to Json File: " + aPath);
			
		} catch(Exception e) {

			errorit("Exception - makeJsonStreamFromDataItems: " + e);
		}
		
		InputStream jsonStream;
		
		if (jsonFile != null) {
		
			// Json file still open - there was a problem - delete the file
			
			warnit("makeJsonStreamFromDataItems, Json File not closed - assuming error");
			
			try {
				jsonFile.close();
				File tempFile = new File(aPath);
				tempFile.delete();
			} catch (Exception e) {
				errorit("makeJsonStreamFromDataItems, Exception (Closing/Deleting): " + e);
			}

			traceit("<< makeJsonStreamFromDataItems");
			jsonStream = null;
			
		} else {

			// Json file has been saved - create an input stream
			
			try {
				jsonStream = new FileInputStream(aPath);
			} catch (Exception e) {
				errorit("makeJsonStreamFromDataItems, Exception (Input Stream): " + e);
				jsonStream = null;
			}
			traceit("<< makeJsonStreamFromDataItems");
		}
		
		return jsonStream;
	}
	
	// ---------------------------------------------------------------------
	// Logging
	// ---------------------------------------------------------------------

	private static void traceit(String aText) {
		Logger.trace("CMDUrlRequestGetHandler", aText);
	}

	private static void logit(String aText) {
		Logger.log("CMDUrlRequestGetHandler", aText);
	}
	
	private static void warnit(String aText) {
		Logger.warn("CMDUrlRequestGetHandler", aText);
	}
	
	private static void errorit(String aText) {
		Logger.error("CMDUrlRequestGetHandler", aText);
	}
}
