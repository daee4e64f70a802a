// Stand-in for the maker's SDK (com.veldevo.BsSDK): app-private files and int packing (big-endian).
package com.veldevo.BsSDK;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BsFile
{
	public static void intToByte( byte[] buf, int index, int value )
	{
		for( int i = 0; i < 4; i++ ) buf[index + i] = (byte)( value >>> ( 24 - i * 8 ) );
	}

	public static int byteToInt( byte[] buf, int index )
	{
		int v = 0;
		for( int i = 0; i < 4; i++ ) v = ( v << 8 ) | ( buf[index + i] & 0xff );
		return v;
	}

	public static void write( Context context, String name, byte[] buf, int size )
	{
		try( FileOutputStream out = context.openFileOutput( name, Context.MODE_PRIVATE ) ) {
			out.write( buf, 0, size );
		} catch( Exception e ) {
			BsLog.error( "BsFile", "write " + name + " : " + e );
		}
	}

	/** 0: size分読めた、-1: 短い/読めない、-2: ファイルが無い */
	public static int read( Context context, String name, byte[] buf, int size )
	{
		try( FileInputStream in = context.openFileInput( name ) ) {
			int pos = 0, n;
			while( pos < size && ( n = in.read( buf, pos, size - pos ) ) > 0 ) pos += n;
			return pos == size ? 0 : -1;
		} catch( FileNotFoundException e ) {
			return -2;
		} catch( Exception e ) {
			return -1;
		}
	}

	public static void deleteFile( Context context, String name )
	{
		context.deleteFile( name );
	}

	public static long getFileSize( Context context, String name )
	{
		return context.getFileStreamPath( name ).length();
	}
}
