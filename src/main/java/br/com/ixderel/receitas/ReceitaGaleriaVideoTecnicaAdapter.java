/*
 * Binds a list of string maps to rows of the lista_receita_video_tecnica layout, one row per map,
 * showing the "titulo" text, the "imagem" thumbnail loaded through ImageLoader, and the "estrelas"
 * rating. Recycled row views are reused, and every field is set again on each getView call, so no
 * value is left over from a previous row.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ReceitaGaleriaVideoTecnicaAdapter extends BaseAdapter {
	 
    public Bitmap bitmap;
    public ImageLoader imageLoader;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    
    public ReceitaGaleriaVideoTecnicaAdapter(Activity activity, ArrayList<HashMap<String, String>> d) {
        // The list is kept by reference, so later changes to it appear after notifyDataSetChanged.
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }
    
    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the map at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
       
    public View getView(int position, View convertView, ViewGroup parent) {
    	View vi = convertView;
        if(convertView == null)
            vi = inflater.inflate(R.layout.lista_receita_video_tecnica, null);

        ImageView imgVideoThumb;
        TextView txtTituloVideo;
        RatingBar ratingBar;
        
        imgVideoThumb = (ImageView) vi.findViewById(R.id.lista_receita_video_tecnica_imgThumbVideo);
        txtTituloVideo = (TextView) vi.findViewById(R.id.lista_receita_video_tecnica_txtTituloVideo);
        ratingBar = (RatingBar) vi.findViewById(R.id.lista_receita_video_tecnica_ratingBar);
        
        HashMap<String, String> hm = data.get(position);
            
        // Setting all values in listview
        txtTituloVideo.setText(hm.get("titulo"));
        imageLoader.DisplayImage(hm.get("imagem"), imgVideoThumb, 0, 100);
        // "estrelas" must be numeric text: "3.5" gives three and a half stars, while a null or
        // non-numeric value makes Float.valueOf throw.
        ratingBar.setRating(Float.valueOf(hm.get("estrelas")));
        
        return vi;
    }
    
    public void log (String texto){
		Log.i("ixderel", texto);
	}
}
