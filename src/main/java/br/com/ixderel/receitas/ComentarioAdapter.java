/*
 * Renders Comentario objects as list rows with a rating bar, a title, the comment body and a
 * signature. getView inflates receita_comentario_row only when no tagged view is offered and keeps
 * the child views in a ViewHolder stored as the view's tag. Each of the four parts is hidden when
 * its value is 0 or empty and shown otherwise, so a recycled row never keeps another comment's
 * visibility.
 */
package br.com.ixderel.receitas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.ixderel.funcoes.ImageLoader;
import br.com.ixderel.persistencia.Comentario;

import java.util.ArrayList;

public class ComentarioAdapter extends BaseAdapter {

    public ImageLoader imageLoader;
    public Bitmap bitmap;

    private Activity activity;
    private ArrayList<Comentario> data; 
    private LayoutInflater inflater = null;


    public ComentarioAdapter(Activity a, ArrayList<Comentario> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int p) {
        return p;
    }

    public long getItemId(int p) {
        return p;
    }

    /**
     * Caches the four child views so that binding a recycled row skips findViewById.
     */
    private class ViewHolder
    {
    	RatingBar estrelaComentario;
        TextView tituloComentario;
        TextView txtComentario;
        TextView txtAssinatura;
    }
    
    public View getView(int p, View v, ViewGroup vg) {
    	ViewHolder holder;
        // A view without a tag did not come from this adapter's inflation, so it is replaced
        // instead of reused.
        if(v == null || v.getTag() == null){
            v = inflater.inflate(R.layout.receita_comentario_row, null);

            holder = new ViewHolder();
            holder.estrelaComentario = (RatingBar) v.findViewById(R.id.receita_ratingBarComentario);
            holder.tituloComentario = (TextView) v.findViewById(R.id.receita_txtTituloComentario);
            holder.txtComentario  = (TextView) v.findViewById(R.id.receita_txtComentario);
            holder.txtAssinatura  = (TextView) v.findViewById(R.id.receita_txtAutorComentario);
            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)v.getTag();
        }

        Comentario o = data.get(p);

        // A nota of 0 is treated as "no rating" and hides the bar; any other value is shown as
        // stars.
        if (o.nota == 0)
            holder.estrelaComentario.setVisibility(View.GONE);
        else {
            holder.estrelaComentario.setVisibility(View.VISIBLE);
            holder.estrelaComentario.setRating(o.nota);
        }

        if (o.titulo.length() > 0) {
            holder.tituloComentario.setVisibility(View.VISIBLE);
            holder.tituloComentario.setText(o.titulo);
        } else
        	holder.tituloComentario.setVisibility(View.GONE);

        if (o.comentario.length() > 0) {
        	// The escaped brackets make the marker a literal match in the regex. The result is
        	// written back into the Comentario held in data, so later binds of the same row find
        	// no marker and leave the text unchanged. For example, "ok[marker]thanks" becomes
        	// "ok", a heading line, then "thanks".
        	o.comentario = o.comentario.replaceAll("\\[RESPOSTA_CYBERCOOK\\]", "\n-- Resposta do IxdeRel --\n");
        	holder.txtComentario.setVisibility(View.VISIBLE);
        	holder.txtComentario.setText(o.comentario);
        } else
        	holder.txtComentario.setVisibility(View.GONE);

        // The signature follows the same rule as the title and body: hidden when empty, so a
        // recycled row does not show another comment's author.
        if (o.assinatura.length() > 0) {
        	holder.txtAssinatura.setVisibility(View.VISIBLE);
        	holder.txtAssinatura.setText(o.assinatura);
        } else
        	holder.txtAssinatura.setVisibility(View.GONE);
        
        return v;
    }
}
