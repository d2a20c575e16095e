/*
 * Adds a Facebook login button to the screen; after a successful login it asks the Graph API for
 * the user's profile, fills a Usuario, sets the "logado_facebook" flag in shared preferences and
 * runs LoginHelper with the host activity. A cancelled or failed login removes that flag again.
 * The SDK is initialised in onCreate before the view with the login widget is inflated. Login
 * results reach the registered callback only because onActivityResult forwards them to the
 * CallbackManager built in onCreateView.
 */
package br.com.ixderel.receitas;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ixderel.persistencia.Usuario;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login facebook: faz sessao com o facebook e envia o usuario ao LoginHelper.
 */
 public class FBLogin extends Fragment {

     /**
      * Created in onCreateView and used in onActivityResult, so the view must exist before any
      * login result is forwarded.
      */
     CallbackManager callbackManager;
     Context context;

     /**
      * Preferences file that holds the "logado_facebook" flag; it is assigned in onCreateView and
      * read by all three login callbacks.
      */
     SharedPreferences prefs;

     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Must run before onCreateView inflates the layout that contains the SDK's LoginButton.
         FacebookSdk.sdkInitialize(getActivity());
     }

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         View view = inflater.inflate(R.layout.fragment_fblogin, container, false);
         this.prefs = getActivity().getSharedPreferences("ixderel", Context.MODE_PRIVATE);


         callbackManager = CallbackManager.Factory.create();

         LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);
         // Email is requested here, but the reply below still treats it as optional, because the
         // user may not grant it.
         loginButton.setReadPermissions(Arrays.asList(
                 "public_profile", "user_friends", "email"));
         // Binding the button to this fragment sends the login activity's result to this
         // fragment's onActivityResult rather than only to the activity's.
         loginButton.setFragment(this);

         // The callback is registered on the LoginManager singleton, but it receives results only
         // through this fragment's callbackManager.
         LoginManager.getInstance().registerCallback(callbackManager,
                 new FacebookCallback<LoginResult>() {
                     @Override
                     public void onSuccess(LoginResult loginResult) {
                         Profile.getCurrentProfile();
                         Log.i("FacebookLogin", "token de acesso recebido");

                         // The request is only built here; it runs when executeAsync is called
                         // below, and onCompleted fires later with the reply.
                         GraphRequest request = GraphRequest.newMeRequest(
                                 loginResult.getAccessToken(),
                                 new GraphRequest.GraphJSONObjectCallback() {
                                     @Override
                                     public void onCompleted(
                                             JSONObject object,
                                             GraphResponse response) {
                                         try {


                                             // get throws JSONException when first_name is
                                             // missing; the catch below then skips the rest, and
                                             // LoginHelper is not run.
                                             Log.i("FacebookLoginResponse",  String.valueOf(response.getJSONObject().get("first_name")));

                                             Usuario usuario = new Usuario();
                                             usuario.nome = String.valueOf(response.getJSONObject().get("first_name"));
                                             usuario.sobrenome = String.valueOf(response.getJSONObject().get("last_name"));
                                             usuario.idfb =String.valueOf(response.getJSONObject().get("id"));

                                            // Email is copied only when present; otherwise
                                            // usuario.email keeps its default.
                                            if (response.getJSONObject().has("email")) {
                                                 usuario.email =String.valueOf(response.getJSONObject().get("email"));
                                             }

                                            // The flag is written only on the first login; commit
                                            // saves it synchronously before LoginHelper starts.
                                            if(!prefs.contains("logado_facebook")) {
                                                 Log.i("FacebookLoginResponse", "alimentando o usuario");
                                                 SharedPreferences.Editor edt = prefs.edit();
                                                 edt.putString("logado_facebook", "logado");
                                                 edt.commit();
                                             }
                                             Log.i("FacebookLoginResponse", "rodando login helper");
                                             new LoginHelper(getActivity(), usuario).execute();

                                         } catch (JSONException e) {
                                             e.printStackTrace();
                                         }
                                     }
                                 });


                         // The fields list limits the reply to these keys; gender and verified are
                         // requested but not read in onCompleted.
                         Bundle parameters = new Bundle();
                         parameters.putString("fields", "id,first_name,last_name,email,gender,verified");
                         request.setParameters(parameters);
                         request.executeAsync();


                     }

                     @Override
                     public void onCancel() {
                         // Cancelling clears the flag so the app no longer treats the user as
                         // logged in through Facebook.
                         if(prefs.getString("logado_facebook", null) != null) {
                             SharedPreferences.Editor edt = prefs.edit();
                             edt.remove("logado_facebook");
                             edt.commit();
                         }
                     }

                     @Override
                     public void onError(FacebookException exception) {
                         // An error clears the flag in the same way as a cancel.
                         if(prefs.getString("logado_facebook", null) != null) {
                             SharedPreferences.Editor edt = prefs.edit();
                             edt.remove("logado_facebook");
                             edt.commit();
                         }
                     }
                 });

         return view;
     }

     @Override
     public void onActivityResult(
             int requestCode,
             int resultCode,
             Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Without this forwarding, none of the FacebookCallback methods above would run.
         callbackManager.onActivityResult(requestCode, resultCode, data);
     }

 }
