/*
 * Writes image data from a byte array or a stream to shared external storage and registers it with
 * the media store so it shows up as a picture. On API 29 and newer it inserts a pending
 * media-store row under the given relative path, writes through a file descriptor opened on that
 * row, then clears the pending flag. On older releases it writes a file directly under the
 * external storage root and then inserts a media-store row pointing at it. Both paths return null
 * on success or an exception message on failure.
 */
package jp.co.zenvanex.umamusume;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// ストレージ外部ファイルの読み込み/書き込みに関するコード
public class SavePictureFile {

	/**
	 * Wraps the bytes in an in-memory stream and delegates, so the result follows the stream
	 * overload.
	 */
	public static String SaveFile(Activity act, String directoryPath,String fileName, String formatFileName, byte[] previewBitmapBytes) {
		InputStream iStream = new ByteArrayInputStream(previewBitmapBytes);
		return SaveFile(act, directoryPath, fileName, formatFileName, iStream);
	}

	public static String SaveFile(Activity act, String directoryPath,String fileName, String formatFileName, InputStream iStream) {
		ContentValues values = new ContentValues();

		Uri item = null;
		String filePath;
		
		// Example: fileName "shot" and formatFileName "png" give "shot.png" and MIME type
		// "image/png", so the format string serves as both extension and subtype.
		String filename = fileName +"."+ formatFileName;
		String mimeType = "image/" + formatFileName;

		ContentResolver resolver = act.getContentResolver();

		OutputStream os  = null;
		try {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
					values.put(MediaStore.Images.Media.RELATIVE_PATH, directoryPath);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
					values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
					// IS_PENDING 1 hides the entry from other apps until the copy finishes; it is
					// reset to 0 after the write.
					values.put(MediaStore.Images.Media.IS_PENDING, 1);

					Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
					item = resolver.insert(collection, values);

				try {
					ParcelFileDescriptor pfdDescriptor = resolver.openFileDescriptor(item, "w");
					os = new ParcelFileDescriptor.AutoCloseOutputStream(pfdDescriptor);
					filePath = "";
				}catch (IOException e){
					// Removes the row that was just inserted so a failed open leaves no empty
					// pending entry behind.
					resolver.delete(item, null, null);
					return e.getMessage();
			}
		} else {
			// Android 9以下では従来通りファイル書き込みが可能
			// ファイルに保存するパスを設定する
			// "/Pictures"で画像フォルダに保存
			filePath = Environment.getExternalStorageDirectory().toString() + "/"+directoryPath;
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			filePath += "/"+ filename;
			os = new FileOutputStream(filePath);
		}  

			// ファイルに保存するデータを設定する
			InputStream is = new BufferedInputStream(iStream);
			int DEFAULT_BUFFER_SIZE = 1024;
			byte[] data = new byte[DEFAULT_BUFFER_SIZE];
			int len = 0;
			while (-1 != (len = is.read(data))) {
				os.write(data, 0, len);
			}
			os.flush();

			os.close();
			iStream.close();

		} catch (IOException e) {
			try {
				if (os != null) os.close();
				iStream.close();
			} catch (IOException ignored) {
			}
			// Only set on the API 29+ path; deleting it discards the partly written entry.
			if (item != null) {
				resolver.delete(item, null, null);
			}
			return e.getMessage();
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {  
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			// Clearing the flag publishes the finished image.
			resolver.update(item, values, null, null);
		} else {
			// ギャラリーに表示されるようにMediaProviderに登録する
			values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
			values.put("_data", filePath);
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}  
		
		return null;
	}
}
