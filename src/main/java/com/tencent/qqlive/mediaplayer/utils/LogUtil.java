/*
 * Formats log lines and writes them to the Android log only when TVK_BuildConfig reports debug
 * mode. printTag builds a "[file]message" string, applying String.format only when arguments are
 * given, and maps this class's levels to android.util.Log levels through toSysLevel. The e()
 * overloads join an optional message and a stack trace and send them through printTag.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.mediaplayer.api.TVK_BuildConfig;
import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;

import java.util.MissingFormatArgumentException;

public class LogUtil {
    public static final int DISABLED = 0;
    public static final int ERROR = 10;
    public static final int WARNING = 20;
    public static final int SYSTEM = 30;
    public static final int INFO = 40;
    public static final int DEBUG = 50;
    public static final int VERBOSE = 60;
    
    private static TVK_SDKMgr.OnLogListener onLogListener = null;
    
    public static int e(String tag, Throwable exception) {
        return e(tag, exception, "");
    }
    
    /**
     * Maps each level to the listener method of matching severity; SYSTEM and INFO both go to i(),
     * and any other value is ignored.
     */
    private static void logToLogListener(int type, String tag, String body) {
        if (type == ERROR) {
            onLogListener.e(tag, body);
        } else if (type == SYSTEM) {
            onLogListener.i(tag, body);
        } else if (type == WARNING) {
            onLogListener.w(tag, body);
        } else if (type == INFO) {
            onLogListener.i(tag, body);
        } else if (type == DEBUG) {
            onLogListener.d(tag, body);
        } else if (type == VERBOSE) {
            onLogListener.v(tag, body);
        }
    }

    
    public static void printTag(String fileName, int lineno, int type,
			String tag, String format, Object ... args) {
    	try {
    		String rebuildStr;
    		// Without arguments the text is used as is, so a literal '%' in a plain message never
    		// reaches String.format.
    		if(args==null || args.length==0) {
    			rebuildStr = format;
    		} else {
    			rebuildStr = String.format(format, args);
    		}
    		rebuildStr = '[' + fileName + ']' + rebuildStr;
    		if (TVK_BuildConfig.isDebugMode())
    			Log.println(LogUtil.toSysLevel(type),tag,rebuildStr);
		} catch (MissingFormatArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void setOnLogLisener(TVK_SDKMgr.OnLogListener lis){
    	onLogListener = lis;
    }

    public static int e(String tag, Throwable exception, String message) {
        int result = 0;
        StringBuilder builder = new StringBuilder();
        // A message "boom" with an exception gives "boom\n" followed by the stack trace; a null
        // exception leaves only the message.
        if (!TextUtils.isEmpty(message)) {
            builder.append(message).append("\n");
        }
        if (exception != null) {
            builder.append(Log.getStackTraceString(exception));
        }
        message = builder.toString();
    	// Logs at WARNING level with a null file name, so the line starts with "[null]"; the
    	// returned value is always 0.
    	printTag(null, 0,LogUtil.WARNING,tag,message);

        return result;
    }
    
	private static int toSysLevel(int type){
    	int sysLevel;
    	switch (type) {
    	case ERROR:
    		sysLevel = Log.ERROR;
    		break;
		case WARNING:
    		sysLevel = Log.WARN;
			break;
		case SYSTEM:
    		sysLevel = Log.INFO;
			break;
		case DEBUG:
    		sysLevel = Log.DEBUG;
			break;
		case VERBOSE:
			sysLevel = Log.VERBOSE;
			break;
		case INFO:
			sysLevel = Log.INFO;			
			break;
		// Unknown levels, including DISABLED, map to 0.
		default:
			sysLevel = 0;
			break;
		}
    	return sysLevel;
    }
}
