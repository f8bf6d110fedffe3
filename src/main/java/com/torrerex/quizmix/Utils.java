/*
 * Helpers shared by the screens: styling views and the action bar, a connectivity check, a
 * standard alert, and the side-menu labels, icons and navigation. The constructor points the
 * static preferences field at one private preferences file, so any instance gives every caller the
 * same store. The menu arrays and ManageMenuAction line up by position, so index 4 is both the
 * logout label and the branch that clears preferences.
 */
package com.torrerex.quizmix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

public class Utils {
    /**
     * The context every helper uses to start activities, load assets and build dialogs.
     */
    Context ctx;
    private final String PREFERENCES = "QUIZ_MIX_PREFERENCES";
    /**
     * Static and reassigned by every constructor; since the file name never changes, it always
     * refers to the same preferences.
     */
    public static SharedPreferences preferences;
    public static final String USER_NAME = "USER_NAME";
    public static final String PASS = "PASS";
    public static final String CUSTOMER_ID = "CUSTOMER_ID";
    public static final String FULL_CUSTOMER_INFO = "FULL_CUSTOMER_INFO";
    public Utils(Context ctx){
        this.ctx=ctx;
        preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    /**
     * Loads the font asset again for each view in the array.
     */
    public void SetRegularTypeface(TextView[] v){
        for(TextView t : v){
            Typeface TypeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/Gotham-Book.otf");
            t.setTypeface(TypeFace);
        }
    }

    /**
     * Any exception, such as a null bar, is swallowed so the screen still opens with its default
     * bar colour.
     */
    public void ChangeBarColor(ActionBar bar){
        try {
            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2a3a49")));
        }catch (Exception ex){}
    }

    public String[] getMenuLabels(){
        return new String[]{"INICIO","PERFIL","PREMIOS","REGLAS","CERRAR SESI\u00d3N","Aviso de privacidad",
                "T\u00e9rminos y condiciones"} ;
    }

    /**
     * Runs parallel to getMenuLabels; the last two entries have no icon.
     */
    public Integer[] getMenuImages(){
        return new Integer[]{
                R.mipmap.ic_home,R.mipmap.ic_perfil,R.mipmap.ic_premios,R.mipmap.ic_reglas,
                R.mipmap.ic_cerrar,MenuList.NO_IMAGE,MenuList.NO_IMAGE};
    }

    /**
     * The position matches the index in getMenuLabels. Positions outside 0 to 6 do nothing.
     */
    public void ManageMenuAction(int ItemPosition)
    {
        switch (ItemPosition)
        {
            case 0:
                ctx.startActivity(new Intent(ctx,IndexActivity.class));
                break;
            case 1:
                ctx.startActivity(new Intent(ctx,ProfileActivity.class));
                break;
            case 2:
                ctx.startActivity(new Intent(ctx,IndexActivity.class).putExtra("SECTION",IndexActivity.SECTION_PRIZES));
                break;
            case 3:
                ctx.startActivity(new Intent(ctx,RulesActivity.class));
                break;
            case 4:
                // Logging out erases every stored preference, not only the keys defined here.
                // commit writes synchronously, so the data is gone before the main screen starts.
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear().commit();
                ctx.startActivity(new Intent(ctx,MainActivity.class));
                break;
            case 5:
                ctx.startActivity(new Intent(ctx,PrivacyActivity.class));
                break;
            case 6:
                ctx.startActivity(new Intent(ctx,TermsActivity.class));
                break;
        }
    }

    public static final String NO_CONNECTION = "No hay conexi\u00f3n con el servidor. Por favor revisa tu " +
            "conexi\u00f3n a internet.";

    /**
     * A dialog titled like the other alerts, whose Accept button only closes it.
     */
    public void ShowMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        alertDialog.setTitle("RECUERDA Y GANA");
        alertDialog.setMessage(message);
        alertDialog.setButton("Aceptar", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }

    /**
     * True only when an active network exists and reports itself connected. It says nothing about
     * whether the service itself can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        else return false;
    }

}
