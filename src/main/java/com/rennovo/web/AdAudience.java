/*
 * Stores the user's age band in private preferences, collected through a single-choice dialog, and
 * turns it into the AdMob request configuration. `restricted()` reads the stored band; with no
 * stored band, restricted treatment applies. `configure()` sends matching child-directed and
 * under-age tags plus a G content rating to MobileAds. `settled` records whether the dialog still
 * needs to be shown.
 */
package com.rennovo.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

final class AdAudience{
/**
 * Band codes stored under "age_band"; only ADULT lifts restricted treatment.
 */
static final int UNKNOWN=0,UNDER_18=1,ADULT=2;
private final Activity activity;
private final SharedPreferences preferences;
private AlertDialog dialog;
private boolean settled;
AdAudience(Activity activity){
this.activity=activity;
preferences=activity.getSharedPreferences("noid_advertising_audience",Activity.MODE_PRIVATE);
// Only a stored band settles a new instance; "Not now" or cancel settles only in memory, so the
// next instance asks again.
settled=preferences.contains("age_band");
}
boolean restricted(){return needsRestrictedTreatment(preferences.getInt("age_band",UNKNOWN));}
boolean settled(){return settled;}
void choose(Runnable done){
// Prevents stacking a second dialog while one is open.
if(dialog!=null||activity.isFinishing())return;
dialog=new AlertDialog.Builder(activity).setTitle("Age group")
.setSingleChoiceItems(new String[]{"Under 18","18 or older","Prefer not to say"},-1,
(choice,which)->{
// Example: which=2 ("Prefer not to say") stores UNKNOWN, which still counts as restricted.
int band=which==0?UNDER_18:which==1?ADULT:UNKNOWN;
preferences.edit().putInt("age_band",band).apply();
settled=true;
choice.dismiss();
done.run();
})
.setNegativeButton("Not now",(choice,which)->{settled=true;done.run();})
.create();
dialog.setOnCancelListener(choice->{settled=true;done.run();});
// Clearing the reference on any dismissal lets a later `choose` open a fresh dialog.
dialog.setOnDismissListener(choice->dialog=null);
dialog.show();
}
boolean configure(){
try{
int treatment=restricted()?RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE:RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE;
MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
.setTagForChildDirectedTreatment(treatment)
.setTagForUnderAgeOfConsent(treatment)
.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
.build());
return true;
}catch(RuntimeException|LinkageError error){
Log.w("NoidAds","Audience configuration unavailable",error);
return false;
}
}
void dismiss(){if(dialog!=null)dialog.dismiss();}
static boolean needsRestrictedTreatment(int band){return band!=ADULT;}
}
