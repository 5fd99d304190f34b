/*
 * Shows one store effect, named by the "effectCode" intent extra, and lets the user buy it or
 * download its video. onCreate binds the views and shows a loading dialog. It then sets up billing
 * for the current market: under Market.GOOGLE it binds the billing service, and under
 * Market.AMAZON it builds a one-SKU set and registers a PurchaseObserver with this activity as
 * listener. queryPurchases checks ownership and then posts to the EFFECTDETAIL endpoint through
 * EffectBuyResultTask. showEffectDetails turns effectInfo and purchased into the status texts,
 * button label and progress bar. Purchase callbacks set purchased and, until the first Amazon
 * query has run, query again. The single button buys, downloads, pauses or offers a re-download
 * depending on available and downloaded.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.ixmetor.extremevfx.billing.PurchaseListener;
import com.ixmetor.extremevfx.billing.PurchaseObserver;
import com.ixmetor.extremevfx.billing.PurchaseRecord;
import com.ixmetor.extremevfx.billing.PurchaseStore;
import com.ixmetor.extremevfx.constants.ConfigKey;
import com.ixmetor.extremevfx.constants.Market;
import com.ixmetor.extremevfx.constants.ServerEndpoint;
import com.ixmetor.extremevfx.constants.StoragePath;
import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.helper.FileDownloadTask;
import com.ixmetor.extremevfx.model.AppConstants;
import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.model.Logger;
import com.ixmetor.extremevfx.util.LicenseVerifier;
import com.ixmetor.extremevfx.util.Md5Utils;
import com.ixmetor.extremevfx.util.StringCodec;
import com.ixmetor.extremevfx.util.VerificationException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EffectBuyActivity extends Activity implements PurchaseListener {
	static String TAG = "EffectBuyActivity";
	// Service handling billing
    IInAppBillingService billingService;
  	
  	// Services connection to handle billing
    private ServiceConnection billingConnection = new BillingServiceConnection(this);
    
    /**
     * Shown in onCreate while the effect data loads.
     */
    LoadingDialog progressDialog = null;
	//request codes for in-app billing
	private static final int RC_REQUEST = 1001;
	
	private ImageView previewImage;

	TextView statusView;
	TextView downloadedView;
	Button buyButton;
	ProgressBar progressBar;
	
	private TextView playTypeView;
	private TextView effectNameView;
	private TextView effectTypeView;
	private TextView effectPriceView;
	
	/**
	 * Set by the ownership check in queryPurchases or by the purchase callbacks; showEffectDetails
	 * reads it to unlock a paid effect.
	 */
	private boolean purchased = false;
	/**
	 * True for a free effect or a purchased paid one; decides whether the button buys or
	 * downloads.
	 */
	boolean available = false;
	/**
	 * True only when the local video exists and its MD5 matches downloadPassword.
	 */
	boolean downloaded = false;
	
	File videoFile = null;
	/**
	 * Effect data with the keys password, image_name, effect_name, loop_req, type, price, vdo_name
	 * and vdo_duration; while it is null the button stays disabled.
	 */
	JSONObject effectInfo = null;
	
	/**
	 * Non-null once a download has started; toggleDownload uses it to choose between start and
	 * pause, and showEffectDetails uses it to choose between Download and Pause.
	 */
	FileDownloadTask downloadTask = null;
	private HttpPost downloadRequest = null;
	/**
	 * Encoded UNIQID, rebuilt before each purchase request and checked again by isPayloadValid
	 * when the purchase returns.
	 */
	private String developerPayload = "";
	/**
	 * Package name, a dot and the effect code, e.g. "com.ixmetor.extremevfx.fx1" for code "fx1".
	 * Under Market.GOOGLE it stays empty, so the SKU checks in the Amazon callbacks do not match.
	 */
	private String amazonSku = "";
	/**
	 * Set only by queryPurchases under Market.AMAZON; while it is false, most purchase callbacks
	 * call queryPurchases again.
	 */
	private boolean isAmazonStore = false;
	/**
	 * Set when an Amazon purchase is requested and cleared by completion or cancellation, so the
	 * thanks or error message is posted only once per request.
	 */
	private boolean purchasePending = false;
	/**
	 * Set in onSdkReady so that onResume repeats the item data request.
	 */
	private boolean sdkRequested = false;
	private Set skus;
	private Handler handler;
	private PurchaseStore purchaseStore;
	String effectCode;
	/**
	 * The effect's "password" value, used as the expected MD5 of the downloaded video.
	 */
	private String downloadPassword;
	private float screenDensity;
	private int previewWidth;
	private int previewHeight;
    private AdLayout adLayout;
    
    /**
     * When either side of the decoded bounds exceeds the preview size, the shorter side is divided
     * by its target and rounded. For example, an 800x600 image with a 192 preview has width >
     * height, so 600 / 192 = 3.125 rounds to 3. An image that fits within the preview keeps 1.
     */
    private int calculateSampleSize(BitmapFactory.Options options)
    {
    	final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > previewHeight || width > previewWidth) 
        {
            if (width > height)
            {
                inSampleSize = Math.round((float)height / (float)previewHeight);
            } 
            else
            {
                inSampleSize = Math.round((float)width / (float)previewWidth);
            }
        }
        
        return inSampleSize;
    }
	
	/*****************************
	 * In App Billing
	 ****************************/
	private void launchBuyIntent(Bundle buyIntentBundle) 
			throws IntentSender.SendIntentException {
		// The bundle comes from getBuyIntent; the purchase flow's result comes back to
		// onActivityResult under RC_REQUEST.
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		
	    startIntentSenderForResult(pendingIntent.getIntentSender(),
	    		RC_REQUEST,
	           new Intent(),
	           0, 0, 0);
	}
	
	/**
	 * Looks up every view again after setContentView, so onConfigurationChanged can call it on a
	 * fresh layout. previewWidth and previewHeight must already be set, since they size the
	 * preview image. It ends with showEffectDetails so the new views show the current state.
	 */
	private void bindViews()
	{
		previewImage = (ImageView)findViewById(R.id.imgPreview);
		previewImage.setLayoutParams(new LinearLayout.LayoutParams(previewWidth, previewHeight));
    	
    	effectNameView = (TextView)findViewById(R.id.effect_name);
		effectTypeView = (TextView)findViewById(R.id.effect_type);
		effectPriceView = (TextView)findViewById(R.id.effect_price);
		playTypeView = (TextView)findViewById(R.id.playType);
		statusView = (TextView)findViewById(R.id.effect_status);
		downloadedView = (TextView)findViewById(R.id.effect_downloaded);
		buyButton = (Button)findViewById(R.id.buy_effect);
		progressBar = (ProgressBar)findViewById(R.id.dn_progress);
		
		showEffectDetails();
	}
	
	/**
	 * Decodes twice: first only the bounds, to compute inSampleSize, then the scaled bitmap. A
	 * missing file returns null, which leaves the image view empty.
	 */
	private Bitmap loadPreview(String fileName)
	{
		File imageFile = new File(StoragePath.SPIMG.getPath() + File.separator + fileName);
		Bitmap previewBmp = null;
		String imagePath;
		
		if (imageFile.exists())
		{
			BitmapFactory.Options options;
			
        	imagePath = imageFile.getAbsolutePath();
        	
        	options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(imagePath, options);
        	options.inSampleSize = calculateSampleSize(options);
        	options.inJustDecodeBounds = false;
			previewBmp = BitmapFactory.decodeFile(imagePath, options);
		}
		
		return previewBmp;
	}
	
	/**
	 * Any missing or mistyped JSON key jumps to the catch and disables the button. A free effect
	 * is always available; a paid one is available only once purchased, and each available effect
	 * is added to the local effect list. The price prints through Double's string form, so 0.99
	 * shows "$0.99" and 1 shows "$1.0".
	 */
	final void showEffectDetails()
	{
		if (effectInfo != null)
		{
			try
			{
				downloadPassword = effectInfo.getString("password");
				previewImage.setImageBitmap(loadPreview(effectInfo.getString("image_name")));
    			effectNameView.setText(effectInfo.getString("effect_name"));
    			
    			if (effectInfo.getString("loop_req").equals("yes"))
    			{
    				playTypeView.setText(R.string.spEffLoop);
    			}
    			else
    			{
    				playTypeView.setText(R.string.spEffPlOnce);
    			}
    			
    			if (effectInfo.getString("type").equals("free"))
				{
    				effectTypeView.setText(R.string.free);
    				effectPriceView.setText("$" + effectInfo.getDouble("price"));
    				statusView.setText(R.string.statAvailable);
    				available = true;
    				saveEffectLocally();
				}
				else
				{
					effectTypeView.setText(R.string.paid);
					effectPriceView.setText("$" + effectInfo.getDouble("price"));
					
    				if (purchased)
    				{
    					statusView.setText(R.string.statAvailable);
    					available = true;
    					saveEffectLocally();
    				}
    				else
    				{
    					available = false;
    					statusView.setText(R.string.statBuyEffect);
    				}
				}
    			
    			// videoFile is assigned in the same pass that sets available, so the download code
    			// reached through available always has a file to use.
    			videoFile = new File(StoragePath.SPVDO.getPath() + File.separator + 
    					effectInfo.getString("vdo_name"));
    			buyButton.setEnabled(true);
    			
    			if (available)
    			{
    				// The MD5 check keeps a partial or altered file from counting as downloaded.
    				if (videoFile.exists() && Md5Utils.matchesMd5(downloadPassword, videoFile))
        			{
        				downloadedView.setText(R.string.downloadedYes);
        				downloaded = true;
        			}
        			else
        			{
        				downloadedView.setText(R.string.downloadedNo);
        				downloaded = false;
        			}
    				
    				if (downloadTask == null)
    				{
    					buyButton.setText(R.string.download);
    					progressBar.setVisibility(View.GONE);
    				}
    				else
    				{
    					buyButton.setText(R.string.pause);
    					progressBar.setVisibility(View.VISIBLE);
    				}
    			}
    			else
				{
    				buyButton.setText(R.string.buyEffectTitle);
				}
			}
			catch (JSONException error)
			{
				buyButton.setEnabled(false);
			}
		}
		else
		{
			buyButton.setEnabled(false);
		}
	}
	
	/**
	 * A payload returned with a purchase is valid only when it decodes to UNIQID.
	 */
	static boolean isPayloadValid(String payload)
	{
		try
		{
			// The decoded bytes are read as UTF-8 before they are compared with UNIQID; a decode
			// failure counts as invalid.
			return new String(StringCodec.decode(payload), Charset.forName("UTF-8")).equals(ConfigKey.UNIQID.getValue());
		}
		catch (VerificationException error)
		{
			return false;
		}
	}
	
	final void queryPurchases()
	{
		try
		{
			if (isNetworkAvailable())
			{
				if (AppConstants.market == Market.GOOGLE)
				{
					// Asks the billing service, at API version 3, for owned "inapp" items; the
					// null continuation token requests the first page only.
					Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					
					if (response == 0)
					{
						// The three lists are parallel, so entry i of each describes the same
						// purchase.
						ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						
						if (ownedSkus.size() > 0)
						{
							for (int index = 0; index < ownedSkus.size(); index++)
							{
								if (((String)ownedSkus.get(index)).equals(effectCode))
								{
									// The loop stops at the first SKU equal to effectCode, and
									// purchased is set only if that entry's signature verifies.
									if (purchaseDataList.get(index) != null && signatureList.get(index) != null &&
										LicenseVerifier.verifyLicense((String)purchaseDataList.get(index), (String)signatureList.get(index)))
									{
										purchased = true;
									}
									
									break;
								}
							}
						}
					}
				}
				else if (AppConstants.market == Market.AMAZON)
				{
					isAmazonStore = true;
				}
				
				EffectBuyResultTask task = new EffectBuyResultTask(this);
				// The detail request is sent whether or not ownership was found.
				task.execute(new HttpPost(ServerEndpoint.EFFECTDETAIL.getUrl()));
			}
			else
			{
				showNoConnectionDialog();
			}
		}
		catch (Exception error)
		{
			showNetworkError();
		}
	}
	
	/**
	 * Starts a download, or pauses the running one. Starting posts a form with vdoname set to the
	 * video file's name, e.g. "vdoname=fx1.mp4". Pausing clears keepRunning, aborts the request
	 * and disables the button, but keeps the downloadTask reference.
	 */
	final void toggleDownload()
	{
		if (downloadTask == null)
		{
			buyButton.setText(R.string.pause);
			downloadTask = new DownloadTask(this, videoFile);
			downloadRequest = new HttpPost(ServerEndpoint.EFFECTDOWN.getUrl());
			
			List params = new ArrayList(1);
			params.add(new BasicNameValuePair("vdoname", videoFile.getName()));
			
			try
			{
				downloadRequest.setEntity(new UrlEncodedFormEntity(params));
				downloadTask.execute(downloadRequest);
			}
			catch (UnsupportedEncodingException error)
			{
				
			}
		}
		else
		{
			downloadTask.keepRunning = false;
			
			if (downloadRequest != null)
			{
				downloadRequest.abort();
			}
			
			downloadRequest = null;
			buyButton.setEnabled(false);
		}
	}
	
	/**
	 * Adds the effect to the app's effect list unless an EffectItem named effectCode is already in
	 * it. The seven fields go in this order: code, name, image, video, loop flag, duration and
	 * password. A missing key adds nothing.
	 */
	final void saveEffectLocally()
	{
		ArrayList effects = MainApp.getInstance().getEffects();
    	boolean found = false;
    	
    	try
    	{
    		for (int index = 0; index < effects.size(); index++)
    		{
    			if(((EffectItem)effects.get(index)).name.equals(effectCode))
    			{
    				found = true;
    				break;
    			}
    		}
    		
    		if(!found)
    		{
    			String[] effect = {effectCode,
    					effectInfo.getString("effect_name"),
    					effectInfo.getString("image_name"),
    					effectInfo.getString("vdo_name"),
    					effectInfo.getString("loop_req"),
    					effectInfo.getString("vdo_duration"),
    					effectInfo.getString("password")};
    			
    			MainApp.getInstance().addEffect(effect);
    		}
    	}
    	catch (JSONException error)
    	{
    		
    	}
	}
	
	private void updatePreviewSize()
	{
		// Same tiers as the market thumbnails: density 1.0 gives 96, 1.5 gives 144, 2.0 gives 192,
		// and anything above that gives 288.
		if (screenDensity <= 1.0)
		{
			previewWidth = 96;
			previewHeight = 96;
		}
		else if (screenDensity <= 1.5)
		{
			previewWidth = 144;
			previewHeight = 144;
		}
		else if (screenDensity <= 2.0)
		{
			previewWidth = 192;
			previewHeight = 192;
		}
		else if (screenDensity > 2.0)
		{
			previewWidth = 288;
			previewHeight = 288;
		}
	}
	
	/*****************************
	 * Network Helper Methods
	 ****************************/
	private boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager = (ConnectivityManager) 
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

	    // No active network counts as offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	final void showNetworkError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.errortitle);
		builder.setMessage(R.string.net_error);

		builder.setPositiveButton(android.R.string.ok,
				new FinishClickListener(this));
		builder.show();
	}
	
	private void postPurchaseFailure()
	{
		// Posting through the handler created in onCreate runs the dialog on that thread,
		// whichever thread the billing callback came from.
		handler.post(new ShowBuyErrorRunnable(this));
	}
	
	private void postPurchaseSuccess()
	{
		handler.post(new ShowBoughtThanksRunnable(this));
	}
	
	private void showNoConnectionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.actnettitle);
		builder.setMessage(R.string.actnet);

		builder.setPositiveButton(android.R.string.ok,
				new ExitClickListener(this));
		builder.show();
	}
	
	/*****************************
	 * Amazon Cloud Billing
	 ****************************/
	@Override
	public void onSdkReady()
	{
		PurchasingManager.initiateGetUserIdRequest();
		PurchasingManager.initiateItemDataRequest(skus);
		sdkRequested = true;
	}

	@Override
	public void onUserIdReceived(String userId)
	{
		
	}

	@Override
	public void onItemDataReceived(Map skusDataMap)
	{
		
	}

	@Override
	public void onUnavailableSkus(Set unavailableSkuSet)
	{
		
	}
	
	@Override
	public void onSkuUnavailable(String receipt)
	{
		
	}

	@Override
	public void onItemPurchased(String requestId, String sku)
	{
		if (amazonSku.equals(sku) && !purchased)
		{
			purchased = true;
			
			if (!isAmazonStore)
			{
				queryPurchases();
			}
		}
	}
	
	@Override
	public void onPurchaseUpdates(String userId, boolean hasMoreReceipts)
	{
		if (hasMoreReceipts)
		{
			boolean itemStateChecked = false;
			PurchaseRecord purchaseReceipt;
			String requestKey;
			String receipt;
			String sku;
			
			Set receiptIds = purchaseStore.getRequestIds();
			Iterator iterator = receiptIds.iterator();
			
			while (iterator.hasNext())
			{
				requestKey = (String)iterator.next();
				purchaseReceipt = purchaseStore.getRecord(requestKey);
				
				if (purchaseReceipt != null && !purchaseStore.isHandled(requestKey))
				{
					receipt = purchaseReceipt.getReceipt();
					sku = purchaseReceipt.getSku();
					
					if (!purchaseReceipt.isRestored())
					{
						if (amazonSku.equals(sku))
						{
							onPurchaseCompleted(userId, sku, receipt);
							purchaseStore.saveReceipt(receipt);
							purchaseStore.removeRecord(requestKey);
							itemStateChecked = true;
						}
					}
					else
					{
						if (purchaseStore.hasSku(sku) && amazonSku.equals(sku))
						{
							onPurchaseStateChanged(userId, sku, receipt);
							itemStateChecked = true;
						}
					}
				}
			}

			if (!itemStateChecked && !isAmazonStore)
			{
				queryPurchases();
			}
		}
	}
	
	@Override
	public void onPurchaseFailed(String requestId, String sku)
	{
		if (!isAmazonStore)
		{
			queryPurchases();
		}
	}

	@Override
	public void onPurchaseCompleted(String requestId, String sku, String receipt)
	{
		if (amazonSku.equals(sku) && !purchased)
		{
			purchased = true;
			
			if (!isAmazonStore)
			{
				queryPurchases();
			}
			
			if (purchasePending)
			{
				purchasePending = false;
				postPurchaseSuccess();
			}
		}
	}

	@Override
	public void onPurchaseStateChanged(String requestId, String sku,
			String receipt)
	{
		if (amazonSku.equals(sku) && !purchased)
		{
			purchased = true;
		}
		
		if (!isAmazonStore)
		{
			queryPurchases();
		}
	}
	
	@Override
	public void onRetryQuery(String receipt)
	{
		if (!isAmazonStore)
		{
			queryPurchases();
		}
	}
	
	@Override
	public void onPurchaseCancelled(String requestId, String sku)
	{
		if (!isAmazonStore)
		{
			queryPurchases();
		}
		
		if (purchasePending)
		{
			purchasePending = false;
			postPurchaseFailure();
		}
	}

	@Override
	public void onPurchaseError(String requestId, String sku)
	{
		if (!isAmazonStore)
		{
			queryPurchases();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    if (requestCode == RC_REQUEST)
	    {
	        int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = "";
	        String signature = "";

	        switch (responseCode)
	        {
		        case 0:
		        {
		        	if (resultCode == Activity.RESULT_OK)
		    		{
		        		purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
		    	        signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

		    			if (purchaseData != null && signature != null)
		        		{
		            		if (LicenseVerifier.verifyLicense(purchaseData, signature))
	            			{
		            			String returnedPayload = "";
		            			String productId = "";
		            			
		            			// If the purchase JSON doesn't parse, both values stay empty and
		            			// are checked as they are.
		            			try
		            			{
		            				JSONObject purchaseJson = new JSONObject(purchaseData);
		            				returnedPayload = purchaseJson.getString("developerPayload");
		            				productId = purchaseJson.getString("productId");
		            			}
		            			catch (JSONException error)
		            			{
		            				
		            			}
		            			
		            			// Rejects the purchase if the payload or the product id doesn't match
		    	                if (!isPayloadValid(returnedPayload))
		    	                {
		    	                	postPurchaseFailure();
		    	                }
		    	                else if (!effectCode.equals(productId))
		    	                {
		    	                	postPurchaseFailure();
		    	                }
		    	                else
		    	                {
		    	                	postPurchaseSuccess();
		    	                }
	            			}
		        			else
		        			{
		        				postPurchaseFailure();
		        			}
		        		}
		        		else
		    			{
		    				postPurchaseFailure();
		    			}
		    			
		    			// Returning here keeps the shared failure post below from following a
		    			// result that was already posted.
		    			return;
		    		}
		        	break;
		        }
		        case 1:
		        {
		        	break;
		        }
		        case 5:
		        {
		        	break;
		        }
	        }
	        
	        postPurchaseFailure();
	    }
	}

	/**
	 * While online: an already downloaded effect asks for confirmation, with OK handled by
	 * RetryClickListener; an available one starts or pauses its download; otherwise a purchase
	 * starts for the current market. Offline, only the connection dialog is shown.
	 */
	public void onBuyDownClick(View caller)
	{
		if (isNetworkAvailable())
		{
			if (available)
    		{
				if (downloaded)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle(R.string.alert);
					builder.setMessage(R.string.effectAlreadyDownloaded);

					builder.setPositiveButton(android.R.string.ok, new 
							RetryClickListener(this));
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}
				else
				{
					toggleDownload();
				}
    		}
			else
			{
				developerPayload = StringCodec.encode(ConfigKey.UNIQID.getValue());
				
				try
				{
					if (AppConstants.market == Market.GOOGLE)
					{
						// Requests a buy intent at API version 3 with effectCode as SKU,
						// ConfigKey.INTEMTYPE as item type and the encoded payload; only response
						// 0 opens the purchase flow.
						Bundle buyIntentBundle = billingService.getBuyIntent(3, 
								getPackageName(),
								effectCode, ConfigKey.INTEMTYPE.getValue(),
								developerPayload);
						int response = buyIntentBundle.getInt("RESPONSE_CODE");
						
						if (response == 0)
						{
							launchBuyIntent(buyIntentBundle);
						}
						else
						{
							showNetworkError();
						}
					}
					else if (AppConstants.market == Market.AMAZON)
					{
						// The request id is stored so that onPurchaseUpdates can find the receipt
						// later.
						purchasePending = true;
						String requestId = PurchasingManager.initiatePurchaseRequest(amazonSku);
						purchaseStore.addRequest(requestId);
					}
				}
				catch (RemoteException error)
				{
					Logger.log(TAG, error.toString());
					showNetworkError();
				}
				catch (IntentSender.SendIntentException error)
				{
					Logger.log(TAG, error.toString());
					showNetworkError();
				}
			}
		}
		else
		{
			showNoConnectionDialog();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
    	super.onConfigurationChanged(newConfig);
 
    	// Both orientations reload the same layout and rebind, so the new views pick up the
    	// current state; any other orientation value keeps the old views.
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		setContentView(R.layout.effect_buy);
    		bindViews();
    	}
    	else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		setContentView(R.layout.effect_buy);
    		bindViews();
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	
		setContentView(R.layout.effect_buy);
		
		AdRegistration.setAppKey(getResources().getString(R.string.appKeyAmazon));
		adLayout = (AdLayout)findViewById(R.id.adview);
		adLayout.loadAd();
		
		// The extra must be present; EffectMarketActivity supplies it from the tapped row.
		effectCode = getIntent().getExtras().getString("effectCode");
    	
		screenDensity = getResources().getDisplayMetrics().density;
		// Must come before bindViews, which sizes the preview image from these values.
		updatePreviewSize();
		
    	// Created before billing is set up, so a callback always has a handler to post to.
    	handler = new Handler();
    	
		bindViews();
		
    	progressDialog = LoadingDialog.show(this, R.string.gettingSPData, "", true, false, null, true);
    	
    	if (AppConstants.market == Market.GOOGLE)
    	{
    		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        	// Setting the package makes the intent explicit, which newer Android releases require
        	// for bindService.
        	serviceIntent.setPackage("com.android.vending");
        	bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    	}
    	else if (AppConstants.market == Market.AMAZON)
    	{
    		amazonSku = getPackageName() + "." + effectCode;
    		skus = new HashSet();
    	    skus.add(amazonSku);
    		
	    	purchaseStore = new PurchaseStore(this);
	    	// The observer reports back to this activity and shares purchaseStore with it, so
	    	// requests added in onBuyDownClick are visible to onPurchaseUpdates.
	    	PurchaseObserver purchaseObserver = new PurchaseObserver(this, purchaseStore);
	    	purchaseObserver.setListener(this);

			PurchasingManager.registerObserver(purchaseObserver);
    	}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (downloadTask != null)
		{
			// The download is only told to stop; it is not cancelled.
			downloadTask.keepRunning = false;
		}
		
		// The billing service is only bound for the Google market
		if (billingConnection != null && AppConstants.market == Market.GOOGLE)
        {
            unbindService(billingConnection);
        }
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
		
		// Only true after onSdkReady, which leaves skus set as well.
		if (sdkRequested)
		{
			PurchasingManager.initiateItemDataRequest(skus);
		}
	}
}
