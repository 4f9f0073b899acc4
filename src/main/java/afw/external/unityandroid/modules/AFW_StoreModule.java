/*
 * Routes store commands from Unity to an in-app billing service and sends the results back as
 * link-object events. recievedMessage turns the command string into a code and dispatches it. Most
 * handlers register their result object under the command name with addLinkObject, so the
 * asynchronous onIabServiceEvent and the delayed error helpers can fetch it by name and send it
 * with java2UnityEvent. One receipt string, "productId#json#seq", kept in the app's private
 * SharedPreferences, gates the flow: purchase fails unless it is empty, consume fails if it is
 * empty, and resetReceipt clears it. _productId carries the product from a purchase or consume
 * call to its callback.
 */
package afw.external.unityandroid.modules;

import afw.external.unityandroid.AFW_UnityLink;
import afw.external.unityandroid.activity.AFW_UnityActivity;
import afw.external.unityandroid.object.AFW_LinkObject;
import afw.external.unityandroid.utils.AFW_IabService;
import afw.vendor.payment.utils.Purchase;
import afw.vendor.payment.utils.Security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import org.json.JSONException;

public class AFW_StoreModule extends AFW_LinkModule implements AFW_IabService.AFW_IabServiceEventListener
{
	// Constants
	public static final String MOD_NAME = "STORE";
	public static final String CMD_INIT_PAYMENT_SERVICE = "INIT_PAYMENT_SERVICE";
	public static final String CMD_GET_PRODUCTS = "GET_PRODUCTS";
	public static final String CMD_PURCHASE = "PURCHASE";
	public static final String CMD_CONSUME = "CONSUME";
	public static final String CMD_RESTORE = "RESTORE";
	public static final String CMD_RESET_RECEIPT = "RESET_RECEIPT";
	public static final String CMD_GET_RECEIPT = "GET_RECEIPT";

	public static final String CMD_PURCHASE_PROGRESS = "PURCHASE_PROGRESS";

	// Fields
	private AFW_IabService _iabService;
	/**
	 * Shared by every instance and read when INIT_PAYMENT_SERVICE runs, so setPublicKey has to be
	 * called before that command; until then the key passed to startSetup is empty.
	 */
	private static String _publickKey = "";
	/**
	 * Product of the purchase or consume in flight; onIabServiceEvent passes it on when it
	 * rewrites the stored receipt.
	 */
	private String _productId = "";
	private int _itemType = 0;
	private AFW_StoreModule _self;
	private boolean _beforeConsume = false;
	
	public AFW_StoreModule()
	{
		super(MOD_NAME);

		//VERIFY_SIGNATURE
		Security.setIgnoreVerifyError(false);

		_iabService = new AFW_IabService();
		// Registering as listener here, before any command arrives, lets the service's callbacks
		// reach onIabServiceEvent.
		_iabService.setIabServiceListener(this);
		
		AFW_UnityActivity unityActivity = (AFW_UnityActivity)(AFW_UnityLink.getActivity());
		// With no activity yet, the module is not added as an activity listener.
		if(unityActivity != null)
		{
			unityActivity.addActivityListener(this);
		}
	}
	
	public static void setPublicKey(String publicKey)
	{
		_publickKey = publicKey;
	}
	
	// AFW_LinkModule
	public AFW_LinkObject sendMessage(AFW_LinkObject message)
	{
		return null;
	}

	public AFW_LinkObject recievedMessage(AFW_LinkObject message)
	{
		super.recievedMessage(message);
		
		AFW_LinkObject result = AFW_UnityLink.createResultObject(message.getModuleId(), message.getCommand());

		// Unknown commands keep -1, match no case, and get back the result exactly as created.
		// Example: "RESTORE" maps to 4 and goes to restore.
		int commandCode = -1;
		_beforeConsume = false;
		
		String cmd = message.getCommand();
		if(cmd.equals(CMD_INIT_PAYMENT_SERVICE)) 			commandCode = 1;
		else if(cmd.equals(CMD_GET_PRODUCTS)) 				commandCode = 0;	
		else if(cmd.equals(CMD_PURCHASE)) 					commandCode = 2;
		else if(cmd.equals(CMD_CONSUME)) 					commandCode = 3;		
		else if(cmd.equals(CMD_RESTORE)) 					commandCode = 4;
		else if(cmd.equals(CMD_RESET_RECEIPT)) 				commandCode = 5;
		else if(cmd.equals(CMD_GET_RECEIPT)) 				commandCode = 6;			
				
		switch(commandCode)
		{		
			case 0 :
				getProducts(message,result);
				break;	
			case 1 :
				initPaymentService(message,result);
				break;
			case 2:
				purchase(message,result);			
				break;
			case 3:
				consume(message,result);
				break;			   				 			 						 			 
			case 4:
				restore(message,result);
				break;
			case 5:
				resetReceipt(message,result);
				break;	
			case 6:
				getReceipt(message,result);
				break;						
		}		
		// For asynchronous commands this is the same result that was registered under the command
		// name, and later events fill it in.
		return result;

	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns whatever the billing service reports, so the service decides whether this
		// activity result was its own.
		return _iabService.handleActivityResult(requestCode, resultCode, data);
	}

	public boolean handleRequestPermissions(int requestCode, String[] permissions, int[] grantResults)
	{
		// Permission results are not handled by this module.
		return false;
	}
	
	// AFW_IabServiceEventListener
	public void onIabServiceEvent(AFW_IabService.EventType type, AFW_IabService iabService)
	{
		String cmd = "";
		if(type == AFW_IabService.EventType.INITIALIZED)
		{
			cmd = "INIT_PAYMENT_SERVICE";
		}
		else if(type == AFW_IabService.EventType.PURCHASE)
		{
				cmd = "PURCHASE";
		}
		else if(type == AFW_IabService.EventType.PURCHASE_PROGRESS)
		{
				// A progress event stores the latest purchase as the receipt with seq 0 and
				// returns before any link object is looked up, so Unity gets no event for it.
				SetReceipt(_productId, iabService.getLastPurchase().getOriginalJson(), 0);				
				return;
		}				
		else if(type == AFW_IabService.EventType.CONSUME)
		{ 
			    cmd = "CONSUME";
		}		
		
		// If nothing was registered under this command name, the result is null and no event is
		// sent.
		AFW_LinkObject obj = this.getLinkObject(cmd);
		if(obj != null)
		{
			if(!iabService.isSuccess())
			{
				obj.setResult("ERROR");
				// -1005: ユーザーによるキャンセル
				if(iabService.getIabResult().getResponse() == -1005){
					Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
					// The cancel reason is set only when the device is online; an offline
					// cancellation goes out as ERROR with no reason.
					if(isOnline(context)) obj.setReason("USER_CANCEL");
				}
				else{
					if(cmd.equals(CMD_CONSUME)){
						obj.setReason("CONSUME_ERROR");
					}else{
						obj.setReason("PURCHASE_ERROR");
					}
				}
			}
			else
			{
				obj.setResult("SUCCESS");
				
				Purchase purchase = iabService.getLastPurchase();
				if(purchase != null){
					try{
						// A JSONException here is swallowed, so the event still goes out as
						// SUCCESS, just without the receipt.
						obj.put("receipt", purchase.getOriginalJson());
						//PURCHASEかCONSUME成功したらreceiptを更新する
						if(type == AFW_IabService.EventType.PURCHASE || type == AFW_IabService.EventType.CONSUME){
							// UpdateReceipt keeps the product id already stored in the receipt and
							// replaces the JSON, marking it seq 1.
							UpdateReceipt(_productId, iabService.getLastPurchase().getOriginalJson(), 1);
						}
					}
					catch(JSONException e)
					{
					}
				}
			}
			// Sent on both the success path and the error path.
			AFW_UnityLink.java2UnityEvent(obj.toString());
		}
	}	
	
	public void getProducts(AFW_LinkObject message,AFW_LinkObject result)
	{
		// Only registers the result; no request is made to the billing service.
		addLinkObject(message.getCommand(),result);
	}

	public void resetReceipt(AFW_LinkObject message,AFW_LinkObject result)
	{
		Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
		SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// commit writes synchronously; the empty value is the state that purchase requires before
		// it will start.
		data.edit().putString("__PlayerRepositories__Receipt__", "").commit();
		addLinkObject(message.getCommand(),result);
	}
	
	public void getReceipt(AFW_LinkObject message,AFW_LinkObject result)
	{
		// Registered before the read, so a JSON failure leaves a registered result that is marked
		// ERROR.
		addLinkObject(message.getCommand(),result);
		Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
		SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String nowReceipt = data.getString("__PlayerRepositories__Receipt__", "");
		try
		{
			result.put("receipt", nowReceipt);	
		}
		catch(JSONException e)
		{
			result.setResult("ERROR");			
		}
	}
	
	public void initPaymentService(AFW_LinkObject message,AFW_LinkObject result)
	{
		addLinkObject(message.getCommand(),result);	
		// Registered before setup starts, so the INITIALIZED event can find it.
		_iabService.startSetup(AFW_UnityLink.getActivity(), _publickKey);
	}
	
	public void purchase(final AFW_LinkObject message,AFW_LinkObject result)
	{
		//在庫情報を取得
		boolean getInventoryRet = _iabService.queryInventorySync();
		// If the inventory query fails, nothing is registered and no event follows; Unity gets
		// only the returned result.
		if(getInventoryRet){
			Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
			String nowReceipt = "";
			try
			{
				//結果を保存
				addLinkObject(message.getCommand(),result);	
				String productId = message.getString("product_id");	
				int itemType = message.getInt("item_type");
				
				//ネットに繋がってなかったらエラーを返す
				if(!isOnline(context)){
					// The error is delivered later through a helper thread, not in the returned
					// result.
					ReturnErrorPurchase();
					return;
				}			
			
				//レシートが空以外だったらエラーを返す
				SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				nowReceipt = data.getString("__PlayerRepositories__Receipt__", "");
				// A pending receipt blocks any new purchase until it is consumed or reset.
				if(!nowReceipt.equals("")){
					ReturnErrorPurchase();
					return;
				}
			
				//消費してないものがあった場合の処理
				Purchase gp = _iabService.getPurchase(productId);			
				if(gp != null){
					// A product that is still owned has its receipt saved with seq 0, so a later
					// CONSUME finds a receipt, but this purchase is still reported as an error.
					SetReceipt(gp.getSku(), gp.getOriginalJson(), 0);		
					ReturnErrorPurchase();
					return;				
				}
			
				_productId = productId;
				_itemType = itemType;
			
				// item_type 0 selects INAPP; any other value selects SUBSCRIPTION.
				AFW_IabService.ItemType iabItemType = ((itemType == 0) ? AFW_IabService.ItemType.INAPP : AFW_IabService.ItemType.SUBSCRIPTION);			
				_iabService.purchase(AFW_UnityLink.getActivity(), productId, AFW_IabService.REQUEST_CODE, "testtesttesttesttestestesteststeststsetsteststststsetseteststes" ,iabItemType);			
			}
			catch(JSONException e)
			{
				// A missing or mistyped product_id or item_type throws here, and the result is
				// handed to _delayCall.
				_delayCall(result);				
			}
		}
	}

	public void consume(final AFW_LinkObject message,AFW_LinkObject result){
		//在庫情報を更新
		boolean retInventory = _iabService.queryInventorySync();
		// Returns without registering anything, so no CONSUME event follows.
		if(retInventory == false){
			return;
		}
		Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
		try
		{		
			//結果を保存
			addLinkObject(message.getCommand(),result);	
			
			//ネットに繋がってなかったらエラーを返す
			if(!isOnline(context)){
				ReturnErrorConsume();
				return;
			}			
			
			//レシートが空だったらエラーを返す
			SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			String nowReceipt = data.getString("__PlayerRepositories__Receipt__", "");
			// Nothing is pending, so there is nothing to consume.
			if(nowReceipt.equals("")){
				ReturnErrorConsume();
				return;
			}
			
			//消費しようとしてるものが所持リストに無い場合はレシートを更新してPURCHASEの通知を送る
			String productId = message.getString("product_id");	
			Purchase gp = _iabService.getPurchase(productId);			
			// The product is no longer owned: the receipt is rewritten as seq 1 with its stored
			// product id, and whatever is registered under "PURCHASE" is sent as it is.
			if (gp == null){
				UpdateReceipt(_productId, nowReceipt, 1);
				AFW_LinkObject obj = this.getLinkObject("PURCHASE");
				AFW_UnityLink.java2UnityEvent(obj.toString());
			}
			else {
				// Set so the CONSUME callback writes the receipt for this product.
				_productId = productId;
				_iabService.consume(productId);
			}	
		}
		catch(JSONException e)
		{
			_delayCall(result);				
		}
	}

		
	public void restore(final AFW_LinkObject message,AFW_LinkObject result){
		// Only registers the result.
		addLinkObject(message.getCommand(),result);				
	}

	private void SetReceipt(String productId, String receipt, int seq){
		Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
		SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String nowReceipt = data.getString("__PlayerRepositories__Receipt__", "");				
		// Replaces any previous value. Example: product "gem100", JSON J and seq 0 give
		// "gem100#J#0".
		nowReceipt = productId + "#" + receipt + "#" + String.valueOf(seq);		
		data.edit().putString("__PlayerRepositories__Receipt__", nowReceipt).commit();				
	}

	private void UpdateReceipt(String productId, String receipt, int seq){
		Context context = (AFW_UnityLink.getActivity()).getApplicationContext();
		SharedPreferences data = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String nowReceipt = data.getString("__PlayerRepositories__Receipt__", "");
		// Field 0 is the stored product id. Example: "gem100#J#0" with new JSON J2 and seq 1
		// becomes "gem100#J2#1".
		String nowReceipts[] = nowReceipt.split("#");
		String writeReceipt = nowReceipts[0] + "#" + receipt + "#" + String.valueOf(seq);
		data.edit().putString("__PlayerRepositories__Receipt__", writeReceipt).commit();
	}

	public static boolean isOnline(Context context) {
	  ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	  // A null result means there is no active network; the network must also be both connected
	  // and available.
	  return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
	}	
	
    public void ReturnErrorPurchase(){
        // Sends the error about 100 ms later through the activity's main-thread handler, rather
        // than inside the current call.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
                    Thread.sleep(100);
                }
                catch(Exception e){}
                
                Handler mainThreadHandler = ((AFW_UnityActivity)AFW_UnityLink.getActivity()).mHandler;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
            	        AFW_LinkObject obj = AFW_StoreModule.this.getLinkObject("PURCHASE");
				        obj.setResult("ERROR");
				        // An empty reason sets this error apart from USER_CANCEL and
				        // PURCHASE_ERROR.
				        obj.setReason("");
				        AFW_UnityLink.java2UnityEvent(obj.toString());
                    }
                });
            }
        });
        thread.start();
	}
    public void ReturnErrorConsume(){
        // Same delayed path as ReturnErrorPurchase, but for the result registered under "CONSUME".
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
                    Thread.sleep(100);
                }
                catch(Exception e){}
                
                Handler mainThreadHandler = ((AFW_UnityActivity)AFW_UnityLink.getActivity()).mHandler;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
            	        AFW_LinkObject obj = AFW_StoreModule.this.getLinkObject("CONSUME");
				        obj.setResult("ERROR");
				        obj.setReason("");
				        AFW_UnityLink.java2UnityEvent(obj.toString());
                    }
                });
            }
        });
        thread.start();
	}
}
