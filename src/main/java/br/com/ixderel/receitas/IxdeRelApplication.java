/*
 * Application subclass that adds no behaviour of its own: the constructor and onCreate only call
 * the Application versions, and no startup work is done here.
 */
package br.com.ixderel.receitas;

import android.app.Application;

/**
 * Application class
 *
 */
public class IxdeRelApplication extends Application {
    /*--- ---- ---- ----
     * Atributos
     *--- ---- ---- ----*/
    private static String TAG = "CYBERCOOKAPPLICATION"; 
    
    /*--- ---- ---- ----
     * Construtor
     *--- ---- ---- ----*/
    public IxdeRelApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
