/*
 * Reads the signing certificate of the running app's own package and returns the first signature
 * in character-string form, or an empty string when there is none or the lookup throws.
 */
package jp.co.zenvanex.signatureplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignaturePlugin {
    public static String GetSignature(Context context)
	{
		PackageManager pm = context.getPackageManager();
		String signature = "";
		
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sigs = packageInfo.signatures;

			if (sigs.length > 0)
			{
				signature = sigs[0].toCharsString();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return signature;
	}
}
