/*
 * Static file helpers used around image handling, most of which report success as a boolean and
 * swallow IOException. getOptimizedImageFile ties them to BitmapUtil: it decodes a width-limited
 * bitmap from a URI, rotates it by the EXIF angle and saves it as PNG through saveBmp.
 */
package jp.co.velbevan.safetylink.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {

	/**
	 * ビットマップを保存する
	 * @param bmp		ビットマップ
	 * @param fname		画像ファイル名
	 */
	public static boolean saveBmp(Bitmap bmp, String fname)
	{
		try (FileOutputStream out = new FileOutputStream(fname))
		{
			// PNG is lossless, so the quality value is ignored, and the bytes are PNG whatever
			// extension fname has.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return true;
		}
		catch (IOException e) {}
		return false;
	}

	
	/**
	 * ビットマップ（画像）を読みだす
	 * @param fname		画像ファイル名（path）
	 */	
	public static Bitmap loadBmp(String fname)
	{
	    return BitmapFactory.decodeFile(fname);
	}
	
	
	/**
	 * ファイルが存在する
	 * @param fname		クラス名から後のパス
	 */	
	public static boolean exists(String fname)
	{
		File f = new File(fname);
		return f.exists();
	}
	
	
	
	
	/**
	 * ファイルを削除する
	 * @param fname		クラス名から後のパス
	 */	
	public static boolean rm(String fname)
	{	
		File f;
		// An empty name or a missing file counts as success; only a failed delete returns false.
		if (!fname.equals(""))
		{
			f = new File(fname);
			if (f.exists())
			{
			    if (!f.delete())
			    {
			    	return false;
			    }
			}
			else {
				// ファイルが無いのでOK
			}
		}
		return true;
	}
	
	
	/**
	 * 単階層のディレクトリ/ディレクトリを再帰的に作成する
	 * @param path		クラス名から後のパス
	 */	
	public static boolean mkdirs(String path)
	{
		File f = new File(path);
		if (f.exists())
		{
			return true;
		}
		// Also creates missing parent directories. An existing path returns true even when it is a
		// regular file.
		return f.mkdirs();
	}
	
	
	/**
	 * ディレクトリを削除（子ディレクトリごと）
	 * @param path		クラス名から後のパス
	 */	
	public static boolean rmdir(String path)
	{
		try {
			// Runs the external rm -R and blocks until it exits. A zero exit code means success,
			// and an interruption returns false.
			Runtime runtime = Runtime.getRuntime();
			// パスを1つの引数として渡す
			String[] command = {"rm", "-R", path};
			// 削除が終わるまで待ち、終了コードで結果を返す
			return runtime.exec(command).waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}
	
	
	/**
	 * ファイル（ディレクトリ）を移動/移動しないファイル名の変更
	 * @param path		対象ファイルpath
	 * @param moveName		移動先名
	 */	
	public static boolean rename(String path, String moveName)
	{
		File file;
		File moveFile;
		
		file = new File(path);
		moveFile = new File(moveName);
		return file.renameTo(moveFile);
	}

	
	/**
	 * ファイルをコピー
	 * @param oldPath	コピー元パス
	 * @param newPath	コピー先パス
	 */		
	public static boolean copy(String oldPath, String newPath)
	{
 	   	try (InputStream input = new FileInputStream(oldPath);
 	   	     OutputStream output = new FileOutputStream(newPath)) {
 	   		// Copies in 1 KB chunks until read returns -1 at end of stream.
 	   		byte[] buf = new byte[1024];
 	   		int pos;
 	   		while ((pos = input.read(buf)) > 0) 
 	   		{
 	   			output.write(buf, 0, pos);
 	   		}
 	   		output.flush();
 	   		return true;
 	   	} catch (IOException e) {
 	   	}
 	   	return false;
	}
	
	
	/**
	 * ファイル/ディレクトリにownerの読み書き権限を付与する
	 * @param path	変更先パス
	 */	
	public static void allAccess(String path)
	{
		File f = new File(path);
		// Grants read and write to the owner only, without removing any rights others already
		// have.
		f.setReadable(true, true);
		f.setWritable(true, true);
	}
	
	
	/**
	 * ファイル/ディレクトリをownerだけ読み書きできるようにする
	 * @param path	変更先パス
	 */	
	public static void ownerOnly(String path)
	{
		File f = new File(path);
		// First clears read and write for everyone, then the single-argument calls grant them back
		// to the owner alone.
		f.setReadable(false, false);
		f.setWritable(false, false);
		f.setReadable(true);
		f.setWritable(true);
	}
	
	
	/**
	 * ファイルが利用可能か判定
	 * @param path	判定対象のパス
	 */	
	public static boolean available(String path)
	{
		File f = new File(path);
		// An existing but empty file counts as unavailable.
		return f.exists() && 0 < f.length();
	}
	
	
	/**
	 * tmpファイル作成
	 */	
	public static Uri createTempFile(Context context) {
		// The fixed name means every call reuses and empties the same file in the app's files
		// directory. Errors are ignored and the Uri is still returned.
		String fname = "temp.jpg";
		Uri tmpUrl = Uri.fromFile(new File(context.getFilesDir(), fname));
		try {
			OutputStream out = context.openFileOutput(fname, Context.MODE_PRIVATE);
			out.close();
		} catch (Exception e) {
		}
		return tmpUrl;
	}
    

    /**
     * 画像のサイズと回転を補正してファイル保存する
     * 
     * @param src	ソース画像URI
     * @param filename ファイル名
     */
	public static boolean getOptimizedImageFile(Uri src, String filename, int width)
	{
		URL url;
		boolean saved;
		try {
			// The URI string must parse as a java.net.URL; a scheme URL does not know fails here
			// and the method returns false.
			url = new URL(src.toString());
		} catch (MalformedURLException e) {
			return false;
		}
		Bitmap bitmap = BitmapUtil.getScaleBmp(url, width, 0);
		if (bitmap != null) {
			int degree = BitmapUtil.getOrientation(src);
			// A degree of 0 saves the bitmap as decoded. Otherwise a rotated copy is made, where
			// 90 or 270 swaps width and height.
			if (degree > 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(degree);
				
				Bitmap bmp = Bitmap.createBitmap(
						bitmap,
						0, 0,
						bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
				saved = FileUtil.saveBmp(bmp, filename);
				// Both bitmaps are recycled only after saveBmp has written the file.
				bitmap.recycle();
				bmp.recycle();
			} else {
				saved = FileUtil.saveBmp(bitmap, filename);
				bitmap.recycle();
			}
		} else {
			return false;
		}
		return saved;
	}
}
