/*
 * Synchronises the signed-in user's recipe book between the local database and the server, and
 * then stops itself. onCreate reads the session id from the "ixderel" preferences, opens the user
 * and recipe DAOs, and starts DownloadReceitas. That task fetches the server's list into receitas
 * and checks it against local rows marked livro='N' and livro='D'. It downloads missing recipes
 * one by one through downloadReceitaFull, then sends pending additions and deletions in a single
 * livro-acao.php request whose parameters pile up in url_acao. onPostExecute shows a toast,
 * broadcasts completion on BROADCAST and calls stopSelf, after which onDestroy closes both DAOs.
 */
package br.com.ixderel.receitas;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import br.com.ixderel.funcoes.Json;
import br.com.ixderel.funcoes.PegaUrlImagem;
import br.com.ixderel.funcoes.Utils;
import br.com.ixderel.persistencia.Receita;
import br.com.ixderel.persistencia.ReceitaDao;
import br.com.ixderel.persistencia.Usuario;
import br.com.ixderel.persistencia.UsuarioDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivroSyncService extends Service {

	/**
	 * Server-side recipe list for this run: DownloadReceitas fills it, drops entries deleted
	 * locally, and downloadReceitaFull rewrites each entry's urlImagem.
	 */
	ArrayList<Receita> receitas;

	private static final String TAG = "MEULIVROSYNCSRVC";
	public static final String BROADCAST = "br.com.ixderel.receitas.service.receiver";
	private Context context;
	SharedPreferences prefs;
	String id_sessao;
	/**
	 * Set to the number of recipes queued for full download; qtdSync goes up once per recipe that
	 * recdao.salva reports as saved.
	 */
	public int qtdBaixar;
	public int qtdSync;
	ReceitaDao recdao;
	UsuarioDao usrdao;
	Usuario usuario;

	JSONArray arrReceitas;

	/**
	 * Starts as a relative path carrying the session id and collects &del[...] and &add[...]
	 * parameters; url_api is prepended only just before it is sent.
	 */
	String url_acao;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, never bound.
		return null;
	}

	
	@Override
	public void onCreate() {
		// The application-wide context from MeuLivro, not the service itself, backs preferences,
		// DAOs, string lookups and toasts.
		context		= MeuLivro.context;
		
		prefs		= context.getSharedPreferences("ixderel", Context.MODE_PRIVATE);

		// Stays null when no session was saved; DownloadReceitas then skips all network work and
		// reports failure.
		id_sessao	= null;
		if(prefs != null) {
			id_sessao	= prefs.getString("id_sessao", null);	
		}		
		qtdBaixar	= 0;
		qtdSync		= 0;
		
		usrdao		= new UsuarioDao(this.context);
		recdao		= new ReceitaDao(this.context);
		usuario		= usrdao.getDados();
		receitas	= new ArrayList<Receita>();
		
		// With a null session this reads "id_sessao=null", but it is never sent because the
		// background task checks id_sessao first.
		url_acao 	= "livro-acao.php?id_sessao="+id_sessao;
		
		// inicia a sincronização do livro
	    new DownloadReceitas().execute();

	}

	private class DownloadReceitas extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean sucesso;
			sucesso	= false;
			
			// Without a session the task returns false, which still leads to the error toast, the
			// broadcast and stopSelf.
			if(id_sessao != null) {
			
				Json json = new Json(context);
				
				Uri.Builder builder = Uri.parse(context.getString(R.string.url_api)+"livro.php?id_sessao="+id_sessao).buildUpon();
				Log.i(TAG, "URL VERIFICA: "+builder.build().toString());
				
				json.pegarJson(builder.build().toString());
		
				try {
		
					JSONObject pageMessage = json.retornaJsonObject();
		
					// A null reply leaves sucesso false and touches no local data.
					if(pageMessage != null) {
						
						if(pageMessage.has("receita")) {
							
							Log.i(TAG, "**** PASSOU AQUI");
							arrReceitas = pageMessage.getJSONArray("receita");
		
							for(int i = 0; i < arrReceitas.length(); i++) {
		
								JSONObject jrec = arrReceitas.getJSONObject(i);
		
								Receita receita = new Receita();
								receita.urlImagem = jrec.getString("img");
								receita.titulo = jrec.getString("n");
								receita.codigo = jrec.getInt("r");
								receita.imagemf3 = jrec.getString("i");
								// Only the first character of "t" is kept as the type; a missing
								// key throws JSONException and abandons the whole sync.
								receita.tipo = jrec.getString("t").charAt(0);

								// An empty "e" gives rating 0; any other non-numeric text throws
								// NumberFormatException and ends the sync with failure.
								if(!jrec.getString("e").equals(""))
									receita.rating = Float.parseFloat(jrec.getString("e"));
								else
									receita.rating = (float) 0.0;

								receitas.add(receita);
		
							}
						}
							// This point is reached whether or not the reply had a "receita"
							// array; with none, receitas stays empty, so every local 'N' recipe is
							// reported as an addition.
							Log.i(TAG, "**** TERMINO");
						// verificar se a receita já não está sincronizado
						
						// 		pegar as receitas do usuario cadastradas localmente
						ArrayList<Receita> recs		= recdao.pegaReceitasLivro("", "livro='N'");
	                    ArrayList<Receita> recsDel	= recdao.pegaReceitasLivro("", "livro='D'");
	                            
	                    // imp is both the index inside del[...] and the count of deletions, so the
	                    // indices run 0,1,2 with no gaps.
	                    int imp	= 0;
	                    
	                    // verifica se tem receita para ser deletada.
	                    for(int r = 0; r < recsDel.size(); r++) {
	                                
	                        Receita rec	= recsDel.get(r);
	                                
	                        // The local row is removed before the server is told; if a later step
	                        // throws, it stays removed and the livro-acao request is not sent.
	                        recdao.removeReceita(rec.codigo, rec.tipo);
	                        
	                        url_acao	+= "&del["+imp+"][id]="+rec.codigo+"&del["+imp+"][tipo]="+rec.tipo;
							boolean existe	= false;
	                        // Only codigo is compared, not tipo; the first match is removed and
	                        // existe ends the loop at once, so the index shift from remove is
	                        // never used.
	                        for(int rl = 0; rl < receitas.size() && !existe; rl++) {
	                                    
	                            Receita recl	= receitas.get(rl);
	                                    
	                            if(rec.codigo == recl.codigo) {
	                                        
	                                // remove a receita da lista online.
	                                receitas.remove(rl);
	                                existe	= true;
	                            }
	                                    
	                        }
	                                
	                        imp++;
	                    }
	                            
	                    int impAdd = 0;
	                    for(int l = 0; l < recs.size(); l++) {
	
	                        Receita rec		= recs.get(l);                                   
	                        boolean existe	= false;
	                        
	                        for(int r = 0; r < receitas.size() && !existe; r++) {
	                        	
	                            Receita recb = receitas.get(r);                                    
	                            if(rec.codigo == recb.codigo) {
	                                existe = true;
	                            }
	                        }
	
	                        // Example: server [11], local 'N' [11, 12] gives 11 marked 'S' and
	                        // "&add[0][id]=12&add[0][tipo]=..." for 12.
	                        if(existe) {
	                            // receita já existe, alterar status para sincronizado
	                            recdao.alteraStatusSync(rec.codigo, rec.tipo, 'S');
	                        }
	                        else {
	                            // adiciona a receita
	                            url_acao	+= "&add["+impAdd+"][id]="+rec.codigo+"&add["+impAdd+"][tipo]="+rec.tipo;
	                            impAdd++;
	                        } 
	
	                    }
	
	                    // Holds server recipes whose codigo is not among the local 'N' rows,
	                    // stored as {codigo, tipo} strings and parsed back before each download.
	                    ArrayList<String[]> recids = new ArrayList<String[]>();
	                    for(int i = 0; i < receitas.size(); i++) {
	
	                        Receita rec		= receitas.get(i);
	                        boolean existe	= false;
	
	                        for(int r = 0; r < recs.size() && !existe; r++) {
	
	                            Receita recl = recs.get(r);
	
	                            if(rec.codigo == recl.codigo) {
	                                existe = true;
	                            }
	
	                        }
	
	                        if(!existe) {
	                                   recids.add( new String[] {String.valueOf(rec.codigo), String.valueOf(rec.tipo) } );
	                        }
	                    }
							
	                    qtdBaixar	= recids.size();
						
	                    for(int i = 0; i < recids.size(); i++) {
	                                
	                        String[] codrec	= recids.get(i);
	                        // Downloads run one after another on this background thread; a failure
	                        // inside one is logged and skipped and does not change sucesso.
	                        downloadReceitaFull(Integer.parseInt(codrec[0]), codrec[1].charAt(0));
	                                    
	                    }
	                    
	                    // The action request goes out only when there is at least one addition or
	                    // deletion, and its reply is never read.
	                    if(impAdd > 0 || imp > 0) {
	                              
		            	   	// Example: with session abc, one deletion of 10/A and one addition of
		            	   	// 12/C, this becomes url_api +
		            	   	// "livro-acao.php?id_sessao=abc&del[0][id]=10&del[0][tipo]=A&add[0][id]=12&add[0][tipo]=C".
		            	   	url_acao	= context.getString(R.string.url_api)+url_acao;
		            	   	Json json2	= new Json(context);
		            	   	Uri.Builder b = Uri.parse(url_acao).buildUpon();
		            	   	json2.pegarJson(b.build().toString());
	                                    
	                    }
	                    
	                    
						// Success only means the list reply was non-null and parsed this far;
						// failed single downloads do not affect it.
						sucesso		= true;
						
					}
		
				} catch (JSONException | NumberFormatException e) {
					Log.e(TAG,"Erro: "+e.getMessage());
					e.printStackTrace();
				}
			}
			
			return sucesso;
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			if(result) {
				Toast.makeText(context.getApplicationContext(), "O seu livro de receitas está 100% sincronizado.", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(context.getApplicationContext(), "Ocorreu um erro ao sincronizar seu livro de receitas. Verifique " +
						"sua internet e tente novamente.", Toast.LENGTH_LONG).show();
			}                        
			
			// Cria um Intent para comunicar o fim do processo
	        Intent it = new Intent(BROADCAST);
	        // Acrescenta o valor concluido=true no pacote de dados
	        it.putExtra("concluido", true);
	        // Envia o Intent para recepção
	        sendBroadcast(it);
			
			// The service stops after every run, successful or not, and only after the completion
			// broadcast has been sent.
			LivroSyncService.this.stopSelf();
		}
		
	}
	
	
	
	@Override
	public void onDestroy() {
		if(recdao != null) {
			recdao.close();
		}
		
		if(usrdao != null) {
			usrdao.close();
		}
	}

	
	
	/**
	 * Fetches one full recipe, saves it under the current user's login and marks it synced. Every
	 * failure is logged and leaves the database and the caller's loop untouched.
	 */
	protected void downloadReceitaFull(int id_receita, char tiporec) {
		
		Receita receita			= new Receita();
		String urlJson			= "";
		String geralIngBD		= "ingredientes";
		String geralPreBD		= "modo";
		String tipo				= "-cooknauta";
		
		// Type 'A' reads receita.php and any other type reads receita-cooknauta.php; for example,
		// id 42 of type 'C' gives url_api + "receita-cooknauta.php?id=42".
		if(tiporec == 'A')
			tipo	= "";
		
		urlJson	= context.getString(R.string.url_api)+"receita"+tipo+".php?id="+id_receita;

		Json json2 = new Json(context);
		
		Uri uri1 = Uri.parse(urlJson).buildUpon().build();
			
		json2.pegarJson(uri1.toString());
		
		
		try {
			
			JSONObject pageMessage2 = json2.retornaJsonObject();

			if(pageMessage2 != null) {
				
				// On an "erro" reply titulo stays null, so the save block below is skipped.
				if(pageMessage2.has("erro")) { 
					Log.v(TAG,"Erro: "+pageMessage2.get("erro"));
				}
				else {

					String imgf2dados	= pageMessage2.get("img").toString();
					
					// An empty "img" sets all three image flags to "N" without calling
					// PegaUrlImagem.
					if(imgf2dados.length() == 0) {
						// nao existe imagem para receita
						receita.imagemf2 = "N";
						receita.imagemf3 = "N";
						receita.imagemf4 = "N";
					}
					else {
						
						String urlImagem2	= PegaUrlImagem.Pega(String.valueOf(id_receita), tiporec, "f2", context);
						receita.urlImagem = urlImagem2;
							
						// verifica se a receita tem imagem
						if(urlImagem2 != null && urlImagem2.length() == 0) {
							// nao existe imagem para receita
							receita.imagemf2 = "N";
						}
						else {
							// existe imagem para receita
							receita.imagemf2 = "S";
						}
						
						String urlImagem3	= PegaUrlImagem.Pega(String.valueOf(id_receita), tiporec, "f3", context);
							
						// verifica se a receita tem imagem
						if(urlImagem3 != null && urlImagem3.length() == 0) {
							// nao existe imagem para receita
							receita.imagemf3 = "N";
						}
						else {
							// existe imagem para receita
							receita.imagemf3 = "S";
						}
							
						String urlImagem4	= PegaUrlImagem.Pega(String.valueOf(id_receita), tiporec, "f4", context);
						// verifica se a receita tem imagem
						if(urlImagem4 != null && urlImagem4.length() == 0) {
							// nao existe imagem para receita
							receita.imagemf4 = "N";
						}
						else {
							// existe imagem para receita
							receita.imagemf4 = "S";
						}
						
					}
					
					// codigo comes from the reply's "id", not from the id_receita argument.
					receita.codigo = pageMessage2.getInt("id");
					receita.titulo = pageMessage2.getString("nome");
					
					if(pageMessage2.has("porcoes"))
						receita.porcoes = pageMessage2.getInt("porcoes");
					else
						receita.porcoes = 0;
					
					// pega a media de rating:
					if(pageMessage2.getString("estrelas") != null && !pageMessage2.getString("estrelas").equals("")) {
						receita.rating = Float.parseFloat(pageMessage2.getString("estrelas"));
					}
					else {
						receita.rating = (float) 0.0;
					}
					
					// The caller's type is kept; "total_comentada" is then parsed as an integer,
					// and non-numeric text throws NumberFormatException, which skips this recipe.
					receita.tipo = tiporec;
					
					// pega total de comentários
					receita.total_comentarios = Integer.parseInt(pageMessage2.get("total_comentada").toString());
					// --------------------------------------------------------------------------------------------------------
					
					Utils ut 	= new Utils();
					
					// pega os ingredientes da receita
					// ----------------------------------------------------------------------------------------------------------
					if(tiporec == 'A')
						receita.ingredientes = ut.addSlashes("{\""+geralIngBD+"\":"+pageMessage2.getJSONArray("ingredientes").toString()+"}");
					else {
						// Type 'A' stores the array wrapped as {"ingredientes":[...]} and escaped
						// by addSlashes, and 'C' stores the plain string. Other types get "" only
						// when "ingredientes" is absent and "geral" is present; otherwise the
						// field keeps its default.
						if(pageMessage2.has("ingredientes") && tiporec == 'C')
							receita.ingredientes = pageMessage2.getString("ingredientes");
						else {
							if(!pageMessage2.has("ingredientes") && pageMessage2.has("geral"))
								receita.ingredientes = "";
						}	
					}
	
					// pega o modo de preparo
					if(tiporec == 'A')
						receita.preparo = ut.addSlashes("{\""+geralPreBD+"\":"+pageMessage2.getJSONArray("modo").toString()+"}");
					else {
						if(pageMessage2.has("modo") && tiporec == 'C')
							receita.preparo = pageMessage2.getString("modo");
						else {
							// Preparation falls back to "geral" in the same way; after it,
							// "video_tecnica" is wrapped for every type and must be present, or a
							// JSONException skips the recipe.
							if(pageMessage2.has("geral"))
								receita.preparo = pageMessage2.getString("geral");
						}
					}
					
					// pega o video+tecnica
						
					receita.video_tecnica_txt = ut.addSlashes("{\"video_tecnica\":"+pageMessage2.getJSONArray("video_tecnica").toString()+"}");

				}
				
				// titulo is set only on a successful reply, so error replies and empty titles are
				// never saved.
				if(receita.titulo != null && !receita.titulo.equals("")) {
					
					boolean resp	= false;
					// Recipes are saved under "ccook" when there is no user or the login is empty.
					String usr		= "ccook";
					
					if(usuario != null) {
						if(usuario.login != null && !usuario.login.equals("")) {
							usr	= usuario.login;
						}
					}
					
					resp = recdao.salva(receita, usr);

					// The status is set to 'S' and counted only when recdao.salva returns true.
					if(resp) {
						recdao.alteraStatusSync(receita.codigo, receita.tipo, 'S');
						qtdSync++;
					}
					
					// Every entry in receitas has its urlImagem passed through PegaUrlImagem
					// whenever this recipe's f3 or f4 flag is not "N"; the f4 call sees the result
					// of the f3 call. Removing and re-adding at the same index keeps the list's
					// size and order.
					for(int r = 0; r < receitas.size(); r++) {
						Receita rec	= receitas.get(r);
						
						if(!receita.imagemf3.equals("N")) {
								rec.urlImagem = PegaUrlImagem.Pega(String.valueOf(rec.urlImagem), rec.tipo, "f3", context);
						}
														
						if(!receita.imagemf4.equals("N")) {
							rec.urlImagem = PegaUrlImagem.Pega(String.valueOf(rec.urlImagem), rec.tipo, "f4", context);
						}
						
						receitas.remove(r);
						receitas.add(r, rec);
					}
				}
				
			}
			else {
				// A null reply is logged with its id and type, and nothing is saved.
				Log.w(TAG,"Não foi possivel baixar a receita: ["+String.valueOf(id_receita)+"|"+String.valueOf(tiporec)+"]");
			}
		} catch (JSONException | NumberFormatException e) {
			// The exception ends only this recipe; the caller moves on to the next download.
			e.printStackTrace();
		}
		
	}


}
