/*
 * Loads images from a URL or a file path, scaled down so their width fits a limit. It also reads
 * an image's size without decoding its pixels and turns the EXIF orientation into degrees. Both
 * loaders follow the same steps: a bounds-only decode, then a power-of-two inSampleSize, then a
 * full decode in RGB_565.
 */
package jp.co.velbevan.safetylink.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtil {


	/**
	 * リサイズしたビットマップを取得（URL）
	 * @param url		画像URL
	 * @param long_side		長辺最大ピクセル数
	 */
	public static Bitmap getScaleBmp(URL url, int long_side, int sub)
	{
		// Stays null if anything throws, because the catch below swallows every exception, so
		// callers get null on any failure.
		Bitmap bitmap = null;
		try
		{
			//- とりあえず画像を読みだして画像サイズを取得する
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			// The URL content is opened once per pass, because the bounds pass consumes its
			// stream.
			try (InputStream inputStream = (InputStream) url.getContent()) {
			    BitmapFactory.decodeStream(inputStream, null, options);
			}
		    //-- 画像のwidthがlong_sideより大きい場合のみ画像を圧縮する
		    if (options.outWidth > long_side)
		    {
				// Only width is checked. For example, with a width of 3000 and long_side 800: i=2
				// gives 1500, then i=4 gives 750, which is at most 800, so the sample size is 4.
				// Anything still too wide at 32 keeps 32.
				for (int i = 2; i <= 32; i *= 2)
				{
					options.inSampleSize = i;
					//-- ピッタリにはならないが、画像のサイズがlong_sideより小さくなるまで縮める
					if (options.outWidth/i <= long_side)
					{
						break;
					}
				}
		    }
		    
		    //- 取得した画像サイズで再度ビットマップファクトリーでビットマップ化する
		    options.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel and no alpha, which halves memory compared with
			// ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		    try (InputStream inputStream = (InputStream) url.getContent()) {
			    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		    }
		}
		catch (Exception e) {
		}
		return bitmap;
	}
	

	
	/**
	 * リサイズしたビットマップを取得
	 * @param fname		画像ファイル名
	 * @param long_side		長辺最大ピクセル数
	 */
	public static Bitmap getScaleBmp(String fname, int long_side, int sub)
	{
		//- とりあえず画像を読みだして画像サイズを取得する
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
	    // Same steps for a local file, but with no catch; decodeFile returns null when the file
	    // cannot be decoded.
	    BitmapFactory.decodeFile(fname, options);
	    //-- 画像のwidthがlong_sideより大きい場合のみ画像を圧縮する
	    if (options.outWidth > long_side)
	    {
			for (int i = 2; i <= 32; i *= 2)
			{
				options.inSampleSize = i;
				//-- ピッタリにはならないが、画像のサイズがlong_sideより小さくなるまで縮める
				if (options.outWidth/i <= long_side)
				{
					break;
				}
			}
	    }
	    
	    //- 取得した画像サイズで再度ビットマップファクトリーでビットマップ化する
	    options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
	    return BitmapFactory.decodeFile(fname, options);
	}
	
	
	//-------------------------------------------------------------------------------------------------
	// IN
	// OUT	[height, width]
	


	/**
	 * 画像サイズを取得する
	 * @param fname		画像ファイル名
	 */
	public static int[] getSize(String fname)
	{
		// The result is ordered height first, then width.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(fname, options);
	    
		int[] data = new int[2];
		data[0] = options.outHeight;
		data[1] = options.outWidth;
     
		return data;
	}

	
	/**
	 * EXIF情報を取得して元画像の向きを取得する（角）
	 * @param uri		画像URI
	 */
	public static int getOrientation(Uri uri)
	{		
	    // Returns 0 for normal or unmapped orientations, including flips, and when the EXIF data
	    // cannot be read.
	    int exOri = 0;
		try {
			// Only the URI's path part is used as a file path.
			ExifInterface exf = new ExifInterface(uri.getPath());
		    int ori = exf.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		    
		    if (ori == ExifInterface.ORIENTATION_ROTATE_90)
		    {
		    	exOri = 90;
		    }
		    else if (ori == ExifInterface.ORIENTATION_ROTATE_180)
		    {
		    	exOri = 180;
		    }
		    else if (ori == ExifInterface.ORIENTATION_ROTATE_270)
		    {
		    	exOri = 270;
		    }
		} catch (IOException e) {

		}
	    return exOri;
	}
}
