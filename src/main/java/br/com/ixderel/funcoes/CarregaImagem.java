/*
 * Loads bitmaps by URL, first from a local image folder and then over HTTP, and can store
 * downloaded images on disk. getFile maps a URL to its file, putFile writes a stream there, and
 * pegarImagem ties the two together with the download.
 */
package br.com.ixderel.funcoes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk-backed image loader. The directory is the public Pictures/IxdeRel folder when external
 * storage is mounted, and the app cache otherwise.
 */
public class CarregaImagem {
    private Context _context;
    private File mDiskCache;

    public CarregaImagem(Context contexto){
        this._context = contexto;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mDiskCache = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "IxdeRel");
        } else {
            mDiskCache = contexto.getCacheDir();
        }

        if (!mDiskCache.exists()) {
            mDiskCache.mkdirs();
        }
    }

    /**
     * The folder is the one chosen in the constructor, and the file need not exist yet.
     */
    public File getFile(String url) throws FileNotFoundException {

        // The file name is the URL's MD5, so two URLs don't share one file.
        String filename = new Utils().md5(url);
        File file = new File(mDiskCache, filename);

        return file;
    }

    /**
     * Overwrites any existing file for the URL, copying the stream in 1 KB chunks.
     */
    public File putFile(String url, InputStream data) throws IOException {
        File file = getFile(url);
        OutputStream os = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = data.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
        }
        os.close();
        return file;
    }

    public final Bitmap pegarImagem(String url) throws IOException {

        // Never saves a downloaded image to disk.
        return pegarImagem(url,false);
    }

    /**
     * Returns the disk copy when it decodes, and otherwise downloads the image when online.
     * Returns null when offline with no usable file, or when the downloaded bytes don't decode.
     */
    public final Bitmap pegarImagem(String url, Boolean salvar) throws IOException {

        File file = getFile(url);
        Bitmap retorno=null;

        if (file != null) {
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bmp != null) {
                Log.i("ixderel", "ixderel - Carregou pelo Diskcache");
                return bmp;
            }
        }

        VerificaInternet vi = new VerificaInternet(_context);
        if(vi.estaConectado()) {
            Http h = new Http();
            try {
                byte[] bi = h.ImagemViaGet(url);
                InputStream is = new ByteArrayInputStream(bi);
                retorno = BitmapFactory.decodeByteArray(bi, 0, bi.length);
                if (retorno != null) {
                    // Bytes are written only when they decode into a bitmap and salvar is true, so
                    // the next call can read them from disk.
                    if(salvar) {
                        putFile(url, is);
                    }
                }
            } catch (Exception ex) {

            }
        }
        Log.i("ixderel", "ixderel - Carregou pela internet");
        return retorno;



    }
}
