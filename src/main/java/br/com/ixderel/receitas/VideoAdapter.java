/*
 * Feeds a list of Video records into a list view, one row per record. Each row is inflated from
 * lista_video once, and its child views are cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip the lookups. getView fills the title and the image through the shared
 * ImageLoader. It also shows the rating bar only for ratings of 1 or more, and the comment count
 * and icon only when the count is not zero.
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

public class VideoAdapter extends BaseAdapter {
	/**
	 * Backing list used as given, so getCount and getView follow its current size and contents.
	 */
	private ArrayList<br.com.ixderel.persistencia.Video> data;
    private LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    public Bitmap bitmap;
    private static final String TAG = "VIDEOADAPTER";
       
	
	public VideoAdapter(Activity a, ArrayList<br.com.ixderel.persistencia.Video> list) {
		data = list;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(a.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, not the Video, so callers that need the record must read it
	 * from their own list.
	 */
	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int i, View vi, ViewGroup parent) {
		View v = vi;
		ViewHolder view = null;
		
		if(i != -1){
			// Reuses a row only when its tag holds a ViewHolder; a view without a tag is replaced
			// by a freshly inflated row.
			if(v == null || v.getTag() == null) {
				v = inflater.inflate(R.layout.lista_video, null);
				view = new ViewHolder();
				view.titulo = (TextView) v.findViewById(R.id.lista_video_txtTitulo);
				view.imagem = (ImageView) v.findViewById(R.id.lista_video_imgReceita);
				view.rating = (RatingBar) v.findViewById(R.id.lista_video_ratingBar);
				view.comentario = (TextView) v.findViewById(R.id.lista_video_txtComentario);
				view.imgcomentario = (ImageView) v.findViewById(R.id.lista_video_imgComentario);
				
				v.setTag(view);
			}else{
				view = (ViewHolder) v.getTag();
			}
			br.com.ixderel.persistencia.Video video = data.get(i);
			
			Log.i(TAG,"Titulo: "+video.titulo+" / ttlComentada: "+video.totalComentada+" / rating: "+video.rating);
			
			// Visibility is set in both branches because a recycled row keeps its previous state;
			// for example, a row that showed 4 comments and is reused for a video with 0 must hide
			// them again.
			if(video.totalComentada == 0){
				view.comentario.setVisibility(View.GONE);
				view.imgcomentario.setVisibility(View.GONE);
			}else{
				view.comentario.setVisibility(View.VISIBLE);
				view.imgcomentario.setVisibility(View.VISIBLE);
			}
			
			// A rating of 0.5 hides the bar, while 1.0 or more shows it.
			if(video.rating < 1){
				view.rating.setVisibility(View.GONE);
			}else{
				view.rating.setVisibility(View.VISIBLE);
			}
			
			view.titulo.setText(video.titulo);
			imageLoader.DisplayImage(video.imagem, view.imagem);
			view.rating.setRating(video.rating);
			view.comentario.setText(String.valueOf(video.totalComentada));
		}else{
			// Position -1 gets a hidden placeholder row with no tag, which the next call will not
			// reuse.
			v = inflater.inflate(R.layout.lista_vazia, null);
			v.setVisibility(View.GONE);
		}
		return v;
	}
	
	private class ViewHolder{
		TextView titulo;
		ImageView imagem;
		RatingBar rating;
		TextView comentario;
		ImageView imgcomentario;
	}
}
