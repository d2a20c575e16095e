// Stands in for the recipe app's PHP server (R.string.url_api = http://localhost:8089/): every endpoint the app calls, computed from stubs/server/data.
package servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small replacement for the app's server. State (accounts, sessions, comments, books, devices,
 * photos, support messages) lives in memory and starts from the JSON files in the data folder
 * (system property servidor.dados, default stubs/server/data relative to the working directory).
 */
public class ServidorApi implements HttpHandler {

	public static final int PORTA = 8089;
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String REGEX_EMAIL = "^([0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*@([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]\\.)+[a-zA-Z]{2,9})$";
	private static final Pattern ACAO_LIVRO = Pattern.compile("^(del|add)\\[(\\d+)\\]\\[(id|tipo)\\]$");
	private static HttpServer servidor;

	// ---- data, as in the files ----
	static class Receita { int id, porcoes, votos; String tipo, nome, categoria, subcategoria, cozinha, refeicao, img, video, geral;
		double estrelas; List<Integer> video_tecnica; List<String> selos; JsonElement ingredientes, modo; }
	static class Video { int id, votos; String titulo, youtube, resenha; double estrelas; }
	static class Comentario { Integer receita, video; double nota; String titulo, texto, nome, data; int seq; }
	static class Usuario { String nome, sobrenome, email, senha, datanasc, sexo, facebook; boolean optin; List<Item> livro; }
	static class Item { int id; String tipo; Item(int id, String tipo) { this.id = id; this.tipo = tipo; } }
	static class Sub { String chave, descricao, busca; }
	static class Categoria { String chave, descricao; int codigo; List<Sub> sub; }
	static class Patrocinada { String descricao; List<Sub> sub; }
	static class Config { List<Categoria> categorias; Patrocinada patrocinada; List<Integer> destaques;
		Map<String, String> publicidade; String imagem_loading, video_tutorial; JsonElement dfp; }

	/** One request: query and body parameters together, and the uploaded file of a multipart body. */
	static class Pedido { final Map<String, String> p = new LinkedHashMap<String, String>(); byte[] arquivo; String nomeArquivo; String base; }

	private final Map<Integer, Receita> receitas = new LinkedHashMap<Integer, Receita>();
	private final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
	private final List<Comentario> comentarios;
	private final List<Usuario> usuarios;
	private final Config config;
	private final byte[] png;
	private final Map<String, Usuario> sessoes = new LinkedHashMap<String, Usuario>();
	private final Map<String, Map<String, Object>> aparelhos = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Map<String, String>> mensagens = new ArrayList<Map<String, String>>();
	private final List<File> fotos = new ArrayList<File>();
	private final SecureRandom aleatorio = new SecureRandom();
	private File pastaFotos;
	private int seq;

	ServidorApi(File dados) throws IOException {
		for (Receita r : this.<List<Receita>>ler(dados, "receitas.json", new TypeToken<List<Receita>>() {}.getType())) {
			if (r.video_tecnica == null) r.video_tecnica = new ArrayList<Integer>();
			if (r.selos == null) r.selos = new ArrayList<String>();
			receitas.put(r.id, r);
		}
		for (Video v : this.<List<Video>>ler(dados, "videos.json", new TypeToken<List<Video>>() {}.getType())) videos.put(v.id, v);
		comentarios = ler(dados, "comentarios.json", new TypeToken<List<Comentario>>() {}.getType());
		for (Comentario c : comentarios) c.seq = ++seq;
		usuarios = ler(dados, "usuarios.json", new TypeToken<List<Usuario>>() {}.getType());
		for (Usuario u : usuarios) if (u.livro == null) u.livro = new ArrayList<Item>();
		config = ler(dados, "configuracoes.json", Config.class);
		png = Files.readAllBytes(new File(dados, "imagem.png").toPath());
	}

	private <T> T ler(File pasta, String nome, Type tipo) throws IOException {
		// Gson reads leniently, so the one-line // comment at the top of each file is allowed.
		return GSON.fromJson(new String(Files.readAllBytes(new File(pasta, nome).toPath()), StandardCharsets.UTF_8), tipo);
	}

	/** Starts the server once per JVM; a taken port means it is already running (another class loader or process). */
	public static synchronized void iniciar() {
		if (servidor != null) return;
		final HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("localhost", PORTA), 0);
		} catch (BindException e) {
			return;
		} catch (IOException e) {
			throw new IllegalStateException("Não foi possível abrir a porta " + PORTA, e);
		}
		try {
			s.createContext("/", new ServidorApi(new File(System.getProperty("servidor.dados", "stubs/server/data"))));
		} catch (Exception e) {
			s.stop(0);
			throw new IllegalStateException("Dados do servidor ilegíveis (servidor.dados): " + e, e);
		}
		s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "servidor-api"); t.setDaemon(true); return t; }));
		// Started from a daemon thread so the dispatcher thread inherits daemon status and the JVM can exit.
		Thread partida = new Thread(s::start);
		partida.setDaemon(true);
		partida.start();
		try { partida.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		servidor = s;
	}

	public static void main(String[] args) throws InterruptedException {
		iniciar();
		if (servidor == null) {
			System.err.println("Porta " + PORTA + " ocupada: o servidor já está rodando?");
			System.exit(1);
		}
		System.out.println("Servidor em http://localhost:" + PORTA + "/ (Ctrl+C para parar)");
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String caminho = ex.getRequestURI().getPath();
			if (caminho.startsWith("/imagem/")) {
				enviar(ex, 200, "image/png", png);
				return;
			}
			Pedido ped = lerPedido(ex);
			Object resposta;
			synchronized (this) {
				resposta = responder(caminho.substring(1), ped);
			}
			if (resposta == null) enviar(ex, 404, "application/json; charset=utf-8", json(mapa("erro", "Endereço desconhecido: " + caminho)));
			else enviar(ex, 200, "application/json; charset=utf-8", resposta instanceof String ? ((String) resposta).getBytes(StandardCharsets.UTF_8) : json(resposta));
		} catch (Exception e) {
			e.printStackTrace();
			enviar(ex, 500, "application/json; charset=utf-8", json(mapa("erro", "Erro interno: " + e)));
		} finally {
			ex.close();
		}
	}

	private static byte[] json(Object o) { return GSON.toJson(o).getBytes(StandardCharsets.UTF_8); }

	private static void enviar(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(status, corpo.length);
		ex.getResponseBody().write(corpo);
	}

	/** Query string and body alike: a form (urlencoded, even without that content type) or multipart. */
	private static Pedido lerPedido(HttpExchange ex) throws IOException {
		Pedido ped = new Pedido();
		String host = ex.getRequestHeaders().getFirst("Host");
		ped.base = "http://" + (host != null ? host : "localhost:" + PORTA) + "/";
		String query = ex.getRequestURI().getRawQuery();
		// The request line arrives as ISO-8859-1 characters, one per byte.
		if (query != null) lerFormulario(query.getBytes(StandardCharsets.ISO_8859_1), ped.p);
		byte[] corpo = lerTudo(ex.getRequestBody());
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = tipo == null ? null : Pattern.compile("(?i)multipart/.*boundary=\"?([^\";]+)\"?").matcher(tipo);
		if (m != null && m.find()) lerMultipart(corpo, m.group(1), ped);
		else if (corpo.length > 0) lerFormulario(corpo, ped.p);
		return ped;
	}

	private static byte[] lerTudo(InputStream in) throws IOException {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) saida.write(buf, 0, n);
		return saida.toByteArray();
	}

	private static void lerFormulario(byte[] b, Map<String, String> p) {
		int inicio = 0;
		for (int i = 0; i <= b.length; i++) {
			if (i < b.length && b[i] != '&') continue;
			int igual = inicio;
			while (igual < i && b[igual] != '=') igual++;
			if (i > inicio) p.put(decodificar(b, inicio, igual), igual < i ? decodificar(b, igual + 1, i) : "");
			inicio = i + 1;
		}
	}

	/** Lenient URL decoding: '+' is a space, a valid %XX a byte, anything else (the app sends some fields unencoded) as is. */
	private static String decodificar(byte[] b, int de, int ate) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = de; i < ate; i++) {
			int h1 = i + 2 < ate ? Character.digit(b[i + 1], 16) : -1, h2 = i + 2 < ate ? Character.digit(b[i + 2], 16) : -1;
			if (b[i] == '+') o.write(' ');
			else if (b[i] == '%' && h1 >= 0 && h2 >= 0) { o.write(h1 * 16 + h2); i += 2; }
			else o.write(b[i]);
		}
		return new String(o.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void lerMultipart(byte[] corpo, String fronteira, Pedido ped) {
		byte[] delim = ("--" + fronteira).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indice(corpo, delim, 0);
		while (pos >= 0) {
			int a = pos + delim.length;
			int prox = indice(corpo, delim, a);
			if (prox < 0) break; // the closing "--boundary--" has no next delimiter
			int b = prox;
			if (a < b && corpo[a] == '\r') a++;
			if (a < b && corpo[a] == '\n') a++;
			if (b > a && corpo[b - 1] == '\n') b--;
			if (b > a && corpo[b - 1] == '\r') b--;
			int sep = indice(corpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), a), salto = 4;
			if (sep < 0 || sep > b) { sep = indice(corpo, "\n\n".getBytes(StandardCharsets.ISO_8859_1), a); salto = 2; }
			if (sep >= 0 && sep <= b) {
				String cabecalho = new String(corpo, a, sep - a, StandardCharsets.UTF_8);
				byte[] conteudo = Arrays.copyOfRange(corpo, Math.min(sep + salto, b), b);
				String nome = atributo(cabecalho, "name"), arquivo = atributo(cabecalho, "filename");
				if (arquivo != null || cabecalho.toLowerCase(Locale.ROOT).contains("content-type: image")) {
					if (ped.arquivo == null || ped.arquivo.length == 0) { ped.arquivo = conteudo; ped.nomeArquivo = arquivo; }
				} else if (nome != null) {
					ped.p.put(nome, new String(conteudo, StandardCharsets.UTF_8));
				}
			}
			pos = prox;
		}
	}

	private static String atributo(String cabecalho, String nome) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + nome + "=\"?([^\";\\r\\n]*)\"?").matcher(cabecalho);
		return m.find() ? m.group(1) : null;
	}

	private static int indice(byte[] dados, byte[] alvo, int de) {
		fora:
		for (int i = de; i <= dados.length - alvo.length; i++) {
			for (int j = 0; j < alvo.length; j++) if (dados[i + j] != alvo[j]) continue fora;
			return i;
		}
		return -1;
	}

	// ---- endpoints ----

	private Object responder(String endpoint, Pedido ped) throws IOException {
		Map<String, String> p = ped.p;
		switch (endpoint) {
			case "destaque.php": return destaques();
			case "publicidade03.php": return publicidade(ped.base);
			case "imagem-loading.php": return mapa("imagem_loading", absoluta(config.imagem_loading, ped.base));
			case "categoria.php": return categorias(ped.base);
			case "video-tutorial.php": return mapa("url", config.video_tutorial);
			case "get-dfp-positions.php": return GSON.toJson(config.dfp);
			case "busca.php": return busca(p, "A");
			case "busca-cooknauta.php": return busca(p, "C");
			case "receita.php": return receita(p, "A");
			case "receita-cooknauta.php": return receita(p, "C");
			case "receita-comentario.php": return listaComentarios(p, false);
			case "video-tecnica-comentario.php": return listaComentarios(p, true);
			case "receita-comentar.php": return comentar(p, "A");
			case "receita-cooknauta-comentar.php": return comentar(p, "C");
			case "video-tecnica-comentar.php": return comentar(p, "V");
			case "busca-video-tecnica.php": return buscaVideos(ped.base);
			case "cadastro.php": return cadastro(p);
			case "login.php": return login(p);
			case "login-facebook.php": return loginFacebook(p, false);
			case "login-facebook-novo.php": return loginFacebook(p, true);
			case "perfil.php": return perfil(p, ped.base);
			case "login-verifica.php": return mapa("logado", sessao(p) != null ? 1 : 0);
			case "esqueci.php": return mapa("retorno", porEmail(p.get("email")) != null ? "enviado" : "inexistente");
			case "suporte.php": return suporte(p);
			case "livro.php": return livro(p);
			case "livro-acao.php": return livroAcao(p);
			case "gcm_actions.php": return aparelho(p);
			case "receita-foto-upload.php": return fotoUpload(ped);
			default: return null;
		}
	}

	private Object destaques() {
		List<Object> lista = new ArrayList<Object>();
		for (Integer id : config.destaques) {
			Receita r = receitas.get(id);
			if (r != null) lista.add(mapa("id", String.valueOf(r.id), "img", r.img, "nome", r.nome));
		}
		// Read with Json.retornaJsonArray("receita", "1"): getJSONObject("receita").getJSONArray("1").
		return mapa("receita", mapa("1", lista));
	}

	private Object publicidade(String base) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> e : config.publicidade.entrySet()) m.put(e.getKey(), absoluta(e.getValue(), base));
		return m;
	}

	private Object categorias(String base) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		List<Object> patrocinadas = new ArrayList<Object>();
		for (Sub s : config.patrocinada.sub)
			patrocinadas.add(mapa("busca", s.busca, "descricao", s.descricao, "imagem", base + "imagem/patrocinada-" + (patrocinadas.size() + 1) + ".png"));
		m.put("publicidade", mapa("descricao", config.patrocinada.descricao, "categoria", patrocinadas));
		for (Categoria c : config.categorias) {
			List<Object> subs = new ArrayList<Object>();
			for (Sub s : c.sub) subs.add(mapa("busca", "busca.php?categoria=" + s.chave, "descricao", s.descricao, "imagem", base + "imagem/subcategoria-" + s.chave + ".png"));
			subs.add(mapa("busca", "busca.php?categoria=" + c.chave, "descricao", "Todas as receitas de " + c.descricao.toLowerCase(), "imagem", base + "imagem/categoria-" + c.chave + ".png"));
			for (Receita r : receitas.values()) {
				if (r.tipo.equals("C") && r.categoria.equals(c.chave)) {
					subs.add(mapa("busca", "busca-cooknauta.php?categoria=" + c.chave, "descricao", "Receitas da comunidade", "imagem", base + "imagem/comunidade-" + c.chave + ".png"));
					break;
				}
			}
			m.put(c.chave, subs);
		}
		return m;
	}

	private Object busca(Map<String, String> p, String tipo) {
		List<Receita> achadas = new ArrayList<Receita>();
		for (Receita r : receitas.values()) {
			if (!r.tipo.equals(tipo)) continue;
			if (!contemPalavras(r.nome, p.get("busca"))) continue;
			if (!vazio(p.get("in")) && !contemPalavras(texto(r.ingredientes), p.get("in"))) continue;
			String cat = p.get("categoria");
			if (!vazio(cat) && !cat.equals(r.categoria) && !cat.equals(r.subcategoria) && !cat.equals(String.valueOf(codigoCategoria(r.categoria)))) continue;
			if (p.containsKey("foto") && vazio(r.img)) continue;
			if (p.containsKey("video") && r.video_tecnica.isEmpty()) continue;
			if (!vazio(p.get("refeicao")) && !p.get("refeicao").equalsIgnoreCase(String.valueOf(r.refeicao))) continue;
			if (!vazio(p.get("cozinha")) && !p.get("cozinha").equalsIgnoreCase(String.valueOf(r.cozinha))) continue;
			if (!vazio(p.get("selo")) && !r.selos.contains(p.get("selo"))) continue;
			achadas.add(r);
		}
		int pagina = Math.max(1, inteiro(p.get("pagina"), 1)), porPagina = Math.min(100, Math.max(1, inteiro(p.get("por_pagina"), 30)));
		List<Object> linhas = new ArrayList<Object>();
		for (Receita r : pagina(achadas, pagina, porPagina)) {
			int total = comentariosDe(r.id, false).size();
			linhas.add(mapa("n", r.nome, "img", r.img, "i", vazio(r.img) ? "N" : "S", "e", estrelas(r), "c", total > 0 ? total : null,
					"r", r.id, "t", String.valueOf(r.video_tecnica.size())));
		}
		return mapa("p", String.valueOf(pagina), "n", String.valueOf(ultimaPagina(achadas.size(), porPagina)), "t", String.valueOf(achadas.size()), "r", linhas);
	}

	private Object receita(Map<String, String> p, String tipo) {
		Receita r = receitas.get(inteiro(p.get("id"), 0));
		if (r == null || !r.tipo.equals(tipo)) return mapa("erro", "Receita não encontrada", "Aviso", "Receita não encontrada");
		Map<String, Object> m = mapa("id", r.id, "nome", r.nome, "categoria", codigoCategoria(r.categoria), "porcoes", r.porcoes,
				"estrelas", estrelas(r) == null ? "" : String.valueOf(estrelas(r)), "total_comentada", comentariosDe(r.id, false).size(), "img", r.img == null ? "" : r.img);
		if (tipo.equals("A")) {
			m.put("ingredientes", r.ingredientes);
			List<Object> modo = new ArrayList<Object>();
			for (JsonElement g : r.modo.getAsJsonArray())
				modo.add(mapa("nome", g.getAsJsonObject().get("nome").getAsString(), "passo", texto(g.getAsJsonObject().get("passo"))));
			m.put("modo", modo);
		} else if (r.ingredientes != null) {
			m.put("ingredientes", texto(r.ingredientes));
			m.put("modo", texto(r.modo));
		}
		m.put("geral", r.geral == null ? "" : r.geral);
		m.put("video", r.video == null ? "" : r.video);
		List<Object> tecnicas = new ArrayList<Object>();
		for (Integer id : r.video_tecnica) {
			Video v = videos.get(id);
			Double e = estrelas(v);
			tecnicas.add(mapa("titulo", v.titulo, "url", "https://youtu.be/" + v.youtube, "estrelas", e == null ? "" : String.valueOf(e)));
		}
		m.put("video_tecnica", tecnicas);
		return m;
	}

	private Object listaComentarios(Map<String, String> p, boolean video) {
		int id = inteiro(p.get("id"), 0);
		List<Comentario> lista;
		if (video && videos.containsKey(id)) lista = comentariosDe(id, true);
		// Comentario.setTipo sends a 'C' recipe's comments to the video endpoint, so recipe ids are answered there too.
		else if (receitas.containsKey(id)) lista = comentariosDe(id, false);
		else return mapa("erro", video ? "Vídeo não encontrado" : "Receita não encontrada");
		int pagina = Math.max(1, inteiro(p.get("pagina"), 1)), porPagina = Math.min(100, Math.max(1, inteiro(p.get("por_pagina"), 30)));
		List<Object> c = new ArrayList<Object>();
		for (Comentario k : pagina(lista, pagina, porPagina)) c.add(mapa("e", k.nota, "t", k.titulo, "c", k.texto, "d", k.data, "n", k.nome));
		return mapa("p", String.valueOf(pagina), "tp", String.valueOf(ultimaPagina(lista.size(), porPagina)), "t", String.valueOf(lista.size()), "c", c);
	}

	/** tipo "A" or "C" for a recipe (errors under "Aviso"), "V" for a technique video (errors under "erro"). */
	private Object comentar(Map<String, String> p, String tipo) {
		boolean video = tipo.equals("V");
		String chaveErro = video ? "erro" : "Aviso";
		Usuario u = sessao(p);
		if (u == null) return mapa(chaveErro, "É necessário estar logado para comentar.");
		int id = inteiro(p.get("id"), 0);
		Receita r = receitas.get(id);
		if (video ? !videos.containsKey(id) : r == null || !r.tipo.equals(tipo)) return mapa(chaveErro, video ? "Vídeo não encontrado." : "Receita não encontrada.");
		double nota = numero(p.get("nota"));
		if (nota < 0.5 || nota > 5) return mapa(chaveErro, "Selecione uma nota de 1 a 5 estrelas.");
		if (vazio(p.get("titulo"))) return mapa(chaveErro, "Digite o título do comentário.");
		if (vazio(p.get("comentario"))) return mapa(chaveErro, "Digite o comentário.");
		Comentario c = new Comentario();
		if (video) c.video = id; else c.receita = id;
		c.nota = nota;
		c.titulo = p.get("titulo").trim();
		c.texto = p.get("comentario").trim();
		c.nome = (u.nome + " " + u.sobrenome).trim();
		c.data = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		c.seq = ++seq;
		comentarios.add(c);
		return mapa("sucesso", "Comentário enviado com sucesso. Obrigado!");
	}

	private Object buscaVideos(String base) {
		List<Object> lista = new ArrayList<Object>();
		for (Video v : videos.values()) {
			Double e = estrelas(v);
			lista.add(mapa("id", v.id, "titulo", v.titulo, "url_youtube", "https://www.youtube.com/v/" + v.youtube, "estrelas", e == null ? 0 : e,
					"resenha", v.resenha, "total_comentada", comentariosDe(v.id, true).size(), "url_curta", "https://youtu.be/" + v.youtube,
					"img", base + "imagem/video-" + v.id + ".png"));
		}
		return lista;
	}

	private Object cadastro(Map<String, String> p) {
		Map<String, String> avisos = new LinkedHashMap<String, String>();
		String email = p.get("email") == null ? "" : p.get("email").trim();
		if (vazio(p.get("nome"))) avisos.put("nome", "Preencha o campo nome");
		if (vazio(p.get("sobrenome"))) avisos.put("sobrenome", "Preencha o sobrenome");
		if (!email.matches(REGEX_EMAIL)) avisos.put("email", "É necessário informar um e-mail válido");
		else if (porEmail(email) != null) avisos.put("email", "Este e-mail já está cadastrado");
		String senha = p.get("senha") == null ? "" : p.get("senha");
		if (senha.length() < 4 || senha.length() > 8) avisos.put("senha", "A senha deve ter entre 4 e 8 caracteres");
		if (!dataValida(p.get("datanasc"))) avisos.put("datanasc", "É necessário informar uma data de nascimento válida (dd/mm/aaaa)");
		if (!"M".equals(p.get("sexo")) && !"F".equals(p.get("sexo"))) avisos.put("sexo", "Sexo inválido");
		if (!avisos.isEmpty()) return mapa("Aviso", avisos);
		Usuario u = new Usuario();
		u.nome = p.get("nome").trim();
		u.sobrenome = p.get("sobrenome").trim();
		u.email = email;
		u.senha = senha;
		u.datanasc = p.get("datanasc");
		u.sexo = p.get("sexo");
		u.optin = "S".equals(p.get("optin"));
		u.facebook = "";
		u.livro = new ArrayList<Item>();
		usuarios.add(u);
		return mapa("id_sessao", abrirSessao(u));
	}

	private Object login(Map<String, String> p) {
		if (vazio(p.get("login")) || vazio(p.get("senha"))) return mapa("erro", "Informe o e-mail e a senha.");
		Usuario u = porEmail(p.get("login"));
		if (u == null || vazio(u.senha) || !u.senha.equals(p.get("senha"))) return mapa("erro", "E-mail ou senha inválidos.");
		return mapa("id_sessao", abrirSessao(u));
	}

	/** login-facebook.php finds the account by Facebook id or e-mail; login-facebook-novo.php also creates it. */
	private Object loginFacebook(Map<String, String> p, boolean criar) {
		String id = p.get("id"), email = vazio(p.get("email")) ? "" : p.get("email").trim();
		if (vazio(id)) return mapa("erro", "Dados do Facebook insuficientes.");
		Usuario u = null;
		for (Usuario x : usuarios) if (id.equals(x.facebook)) u = x;
		if (u == null) u = porEmail(email);
		if (u == null && !criar) return mapa("erro", "nenhuma conta encontrada");
		if (u == null) {
			if (!email.matches(REGEX_EMAIL)) return mapa("erro", "O Facebook não informou um e-mail válido.");
			u = new Usuario();
			u.email = email;
			u.nome = vazio(p.get("first_name")) ? email.substring(0, email.indexOf('@')) : p.get("first_name").trim();
			u.sobrenome = vazio(p.get("last_name")) ? "" : p.get("last_name").trim();
			u.sexo = "female".equals(p.get("gender")) ? "F" : "male".equals(p.get("gender")) ? "M" : "";
			String nasc = p.get("birthday"); // Facebook sends MM/dd/yyyy
			u.datanasc = nasc != null && nasc.matches("\\d\\d/\\d\\d/\\d{4}") ? nasc.substring(3, 5) + "/" + nasc.substring(0, 2) + nasc.substring(5) : "";
			u.senha = "";
			u.livro = new ArrayList<Item>();
			usuarios.add(u);
		}
		if (vazio(u.facebook)) u.facebook = id;
		return mapa("id_sessao", abrirSessao(u));
	}

	private Object perfil(Map<String, String> p, String base) {
		Usuario u = sessao(p);
		if (u == null) return mapa("erro", "Sessão inválida.");
		return mapa("nome", u.nome, "img", base + "imagem/perfil-" + (usuarios.indexOf(u) + 1) + ".png");
	}

	private Object suporte(Map<String, String> p) {
		Usuario u = sessao(p);
		if (vazio(p.get("assunto"))) return Arrays.asList("erro", "Informe o assunto.");
		if (vazio(p.get("mensagem"))) return Arrays.asList("erro", "Escreva a mensagem.");
		if (u == null && vazio(p.get("nome"))) return Arrays.asList("erro", "Informe o seu nome.");
		if (u == null && (p.get("email") == null || !p.get("email").trim().matches(REGEX_EMAIL))) return Arrays.asList("erro", "Informe um e-mail válido.");
		Map<String, String> msg = new LinkedHashMap<String, String>();
		msg.put("nome", u != null ? u.nome + " " + u.sobrenome : p.get("nome").trim());
		msg.put("email", u != null ? u.email : p.get("email").trim());
		msg.put("assunto", p.get("assunto"));
		msg.put("mensagem", p.get("mensagem"));
		mensagens.add(msg);
		return Collections.singletonList("sucesso");
	}

	private Object livro(Map<String, String> p) {
		Usuario u = sessao(p);
		if (u == null) return mapa("erro", "Sessão inválida.");
		List<Object> lista = new ArrayList<Object>();
		for (Item it : u.livro) {
			Receita r = receitas.get(it.id);
			if (r == null || !r.tipo.equals(it.tipo)) continue;
			Double e = estrelas(r);
			lista.add(mapa("img", r.img, "n", r.nome, "r", r.id, "i", vazio(r.img) ? "N" : "S", "t", r.tipo, "e", e == null ? "" : String.valueOf(e)));
		}
		return mapa("receita", lista);
	}

	/** del[i][id]/del[i][tipo] and add[i][id]/add[i][tipo]: removals first, then additions of existing recipes. */
	private Object livroAcao(Map<String, String> p) {
		Usuario u = sessao(p);
		if (u == null) return mapa("status", "erro", "erro", "Sessão inválida.");
		Map<String, String[]> acoes = new TreeMap<String, String[]>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher m = ACAO_LIVRO.matcher(e.getKey());
			if (!m.matches()) continue;
			String chave = m.group(1) + ":" + m.group(2);
			if (!acoes.containsKey(chave)) acoes.put(chave, new String[2]);
			acoes.get(chave)[m.group(3).equals("id") ? 0 : 1] = e.getValue();
		}
		int removidas = 0, adicionadas = 0;
		for (Map.Entry<String, String[]> e : acoes.entrySet()) {
			int id = inteiro(e.getValue()[0], 0);
			String tipo = e.getValue()[1];
			Item achado = null;
			for (Item it : u.livro) if (it.id == id && (tipo == null || it.tipo.equals(tipo))) achado = it;
			if (e.getKey().startsWith("del") && achado != null) { u.livro.remove(achado); removidas++; }
		}
		for (Map.Entry<String, String[]> e : acoes.entrySet()) {
			Receita r = receitas.get(inteiro(e.getValue()[0], 0));
			if (!e.getKey().startsWith("add") || r == null || !r.tipo.equals(e.getValue()[1])) continue;
			boolean tem = false;
			for (Item it : u.livro) tem |= it.id == r.id;
			if (!tem) { u.livro.add(new Item(r.id, r.tipo)); adicionadas++; }
		}
		return mapa("status", "ok", "removidas", removidas, "adicionadas", adicionadas);
	}

	private Object aparelho(Map<String, String> p) {
		String regid = p.get("gcm_regid");
		if (vazio(regid)) return mapa("status", "erro");
		Map<String, Object> ap = aparelhos.get(regid);
		if (ap == null) aparelhos.put(regid, ap = new LinkedHashMap<String, Object>());
		if (p.containsKey("registrar")) ap.put("registrado", verdadeiro(p.get("registrar")));
		if (p.containsKey("status_ativo")) ap.put("ativo", verdadeiro(p.get("status_ativo")));
		if (p.containsKey("aparelho")) ap.put("aparelho", p.get("aparelho"));
		if (p.containsKey("versao")) ap.put("versao", p.get("versao"));
		Usuario u = sessao(p);
		if (u != null) ap.put("usuario", u.email);
		return mapa("status", "ok");
	}

	private Object fotoUpload(Pedido ped) throws IOException {
		Map<String, String> p = ped.p;
		Usuario u = sessao(p);
		if (u == null) return mapa("erro", "É necessário estar logado para enviar uma foto.");
		Receita r = receitas.get(inteiro(p.get("id"), 0));
		if (r == null || (!vazio(p.get("tipo")) && !r.tipo.equals(p.get("tipo")))) return mapa("erro", "Receita não encontrada.");
		if (ped.arquivo == null || ped.arquivo.length == 0) return mapa("erro", "Nenhuma foto foi recebida.");
		if (pastaFotos == null) {
			pastaFotos = Files.createTempDirectory("servidor-fotos").toFile();
			pastaFotos.deleteOnExit();
		}
		String ext = ped.nomeArquivo != null && ped.nomeArquivo.matches(".*\\.[A-Za-z0-9]{1,5}") ? ped.nomeArquivo.substring(ped.nomeArquivo.lastIndexOf('.')) : ".jpg";
		File f = new File(pastaFotos, r.tipo + "_" + r.id + "_" + (fotos.size() + 1) + ext);
		Files.write(f.toPath(), ped.arquivo);
		f.deleteOnExit();
		fotos.add(f);
		return mapa("sucesso", "Foto enviada com sucesso! Ela será publicada depois de aprovada.");
	}

	// ---- helpers ----

	private Usuario sessao(Map<String, String> p) {
		return p.get("id_sessao") == null ? null : sessoes.get(p.get("id_sessao").trim());
	}

	/** Session ids are 32 lowercase hex digits, safe in a URL unencoded. */
	private String abrirSessao(Usuario u) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 16; i++) s.append(String.format("%02x", aleatorio.nextInt(256)));
		sessoes.put(s.toString(), u);
		return s.toString();
	}

	private Usuario porEmail(String email) {
		if (vazio(email)) return null;
		for (Usuario u : usuarios) if (u.email.equalsIgnoreCase(email.trim())) return u;
		return null;
	}

	private int codigoCategoria(String chave) {
		for (Categoria c : config.categorias) if (c.chave.equals(chave)) return c.codigo;
		return 0;
	}

	/** Newest first: by date, then by arrival. */
	private List<Comentario> comentariosDe(int id, boolean video) {
		List<Comentario> lista = new ArrayList<Comentario>();
		for (Comentario c : comentarios) if (id == (video ? valor(c.video) : valor(c.receita))) lista.add(c);
		Collections.sort(lista, (a, b) -> a.data.equals(b.data) ? b.seq - a.seq : ordemData(b.data).compareTo(ordemData(a.data)));
		return lista;
	}

	private static String ordemData(String ddmmaaaa) { return ddmmaaaa.substring(6) + ddmmaaaa.substring(3, 5) + ddmmaaaa.substring(0, 2); }

	private static int valor(Integer i) { return i == null ? -1 : i; }

	/** The base rating (estrelas over votos) averaged with every stored comment's note; null when nobody rated. */
	private Double media(double base, int votos, List<Comentario> lista) {
		double soma = base * votos;
		for (Comentario c : lista) soma += c.nota;
		int n = votos + lista.size();
		return n == 0 ? null : Math.round(soma / n * 10) / 10.0;
	}

	private Double estrelas(Receita r) { return media(r.estrelas, r.votos, comentariosDe(r.id, false)); }

	private Double estrelas(Video v) { return media(v.estrelas, v.votos, comentariosDe(v.id, true)); }

	private static <T> List<T> pagina(List<T> lista, int pagina, int porPagina) {
		int de = (int) Math.min((long) (pagina - 1) * porPagina, lista.size());
		return lista.subList(de, Math.min(de + porPagina, lista.size()));
	}

	private static int ultimaPagina(int total, int porPagina) { return Math.max(1, (total + porPagina - 1) / porPagina); }

	/** A JSON array of lines (or of groups with "item") as CRLF text; a string as is. */
	private static String texto(JsonElement e) {
		if (e == null || e.isJsonNull()) return "";
		if (!e.isJsonArray()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
		List<String> linhas = new ArrayList<String>();
		for (JsonElement x : e.getAsJsonArray()) linhas.add(x.isJsonObject() ? texto(x.getAsJsonObject().get("item")) : x.getAsString());
		return String.join("\r\n", linhas);
	}

	private static String normalizar(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** Every word of 3+ letters of the query (a trailing plural s dropped) must appear in the text, ignoring case and accents. */
	private static boolean contemPalavras(String texto, String consulta) {
		if (vazio(consulta)) return true;
		String alvo = normalizar(texto);
		for (String w : normalizar(consulta).split("[^a-z0-9]+")) {
			if (w.length() < 3) continue;
			if (!alvo.contains(w.length() > 3 && w.endsWith("s") ? w.substring(0, w.length() - 1) : w)) return false;
		}
		return true;
	}

	private static boolean dataValida(String s) {
		if (s == null || !s.matches("\\d\\d/\\d\\d/\\d{4}")) return false;
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
		f.setLenient(false);
		try {
			Date d = f.parse(s);
			return d.before(new Date()) && Integer.parseInt(s.substring(6)) >= 1900 && !s.equals(f.format(new Date()));
		} catch (ParseException e) {
			return false;
		}
	}

	private static String absoluta(String caminho, String base) { return caminho != null && caminho.startsWith("imagem/") ? base + caminho : caminho; }

	/** Empty, blank or the text "null" (what the app sends for a missing Java value). */
	private static boolean vazio(String s) { return s == null || s.trim().isEmpty() || s.trim().equals("null"); }

	private static boolean verdadeiro(String s) { return s != null && Arrays.asList("1", "true", "s", "sim").contains(s.trim().toLowerCase(Locale.ROOT)); }

	private static int inteiro(String s, int padrao) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return padrao; }
	}

	private static double numero(String s) {
		try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (Exception e) { return 0; }
	}

	private static Map<String, Object> mapa(Object... chavesValores) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < chavesValores.length; i += 2) m.put((String) chavesValores[i], chavesValores[i + 1]);
		return m;
	}
}
