/*
 * Wraps a JSON object that carries a module name and a command, plus optional result, reason and
 * message fields. Each getter returns an empty string when its key is missing, and each setter
 * ignores a JSONException. SUCCESS and ERROR are the values meant for the result field.
 */
package afw.external.unityandroid.object;

import org.json.JSONException;
import org.json.JSONObject;

public class AFW_LinkObject extends JSONObject {

	/**
	 * Parses the text as a JSON object and throws JSONException if it is not one.
	 */
	public AFW_LinkObject(String json) throws JSONException {
		super(json);
	}

	/**
	 * Builds a new request holding only the module and command keys, which getModuleId and
	 * getCommand read back.
	 */
	public AFW_LinkObject(String module, String command) throws JSONException {
		this.put("module",module);
		this.put("command",command);
	}

	public String getModuleId(){
		String ret = "";
		try {
			ret = getString("module");
		} catch (JSONException e)  {
		}
		return ret;
	}

	public String getCommand(){
		String ret = "";
		try {
			ret = getString("command");
		} catch (JSONException e)  {
		}
		return ret;
	}

	public void setResult(String result){
		try {
			this.put("result", result);
		} catch (JSONException e)  {
		}
	}

	public String getResult(){
		String ret = "";
		try {
			ret = getString("result");
		} catch (JSONException e)  {
		}
		return ret;
	}

	public void setReason(String reason){
		try {
			this.put("reason", reason);
		} catch (JSONException e)  {
		}
	}

	public String getReason(){
		String ret = "";
		try {
			ret = getString("reason");
		} catch (JSONException e)  {
		}
		return ret;
	}

	public void setMessage(String message){
		try {
			this.put("message", message);
		} catch (JSONException e)  {
		}
	}

	public String getMessage(){
		String ret = "";
		try {
			ret = getString("message");
		} catch (JSONException e)  {
		}
		return ret;
	}

	static public final String SUCCESS = "SUCCESS";
	static public final String ERROR = "ERROR";

}
