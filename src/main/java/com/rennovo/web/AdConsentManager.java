/*
 * Runs the advertising consent flow and writes its results into the shared AdVisibilityPolicy,
 * calling `changed` after each state change. The age band is gathered first; after that, a UMP
 * consent info update runs and a form is shown if required. `consentScreen` stays raised while any
 * dialog or form is up. `finish()` is the common exit, recomputing `consent` from `canRequestAds`
 * and the audience configuration. When consent is granted, `finish()` also starts process-wide ad
 * initialization.
 */
package com.rennovo.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

final class AdConsentManager{
private final Activity activity;
private final AdVisibilityPolicy policy;
private final Runnable changed;
private final ConsentInformation information;
private final AdAudience audience;
private boolean destroyed;
private boolean requested;
AdConsentManager(Activity activity,AdVisibilityPolicy policy,Runnable changed){
this.activity=activity;this.policy=policy;this.changed=changed;audience=new AdAudience(activity);
ConsentInformation information;
try{information=UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());}
catch(RuntimeException|LinkageError error){Log.w("NoidAds","Consent platform unavailable",error);information=null;}
this.information=information;
}
void gatherWhenSafe(){
if(information==null||requested||destroyed||!policy.foreground||!policy.pageReady||policy.call||policy.keyboard||policy.editing)return;
// This call only opens the age dialog; the consent request happens on a later `gatherWhenSafe`
// call.
if(!audience.settled()){policy.consentScreen=true;audience.choose(()->{policy.consentScreen=false;changed.run();});return;}
// Restricted or opted-out audiences never get a consent request.
if(policy.restrictedAudience||policy.organizationOptOut)return;
// `requested` is set before the asynchronous work, so repeated calls during the request are
// ignored.
requested=true;policy.consentScreen=true;changed.run();
try{
// On configuration failure, `requested` stays true, so no further request is made in this
// instance.
if(!audience.configure()){policy.consentScreen=false;policy.consent=false;changed.run();return;}
ConsentRequestParameters parameters=new ConsentRequestParameters.Builder()
.setTagForUnderAgeOfConsent(audience.restricted()).build();
information.requestConsentInfoUpdate(activity,parameters,()->{
if(destroyed)return;
// If the app lost focus or entered a call or edit while waiting, `requested` is reset so a later
// call retries.
if(!policy.foreground||policy.call||policy.editing||policy.keyboard){requested=false;policy.consentScreen=false;changed.run();return;}
try{
UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,error->{
if(error!=null)Log.w("NoidAds","Consent form: "+error.getErrorCode());
finish();
});
}catch(RuntimeException|LinkageError error){Log.w("NoidAds","Consent form unavailable",error);finish();}
},
error->{Log.w("NoidAds","Consent update: "+error.getErrorCode()+"; "+error.getMessage());finish();});
}catch(RuntimeException|LinkageError error){Log.w("NoidAds","Consent unavailable",error);finish();}
}
/**
 * Yields false when the platform is missing or the query throws.
 */
boolean privacyOptionsRequired(){
try{return information!=null&&information.getPrivacyOptionsRequirementStatus()==ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;}
catch(RuntimeException|LinkageError error){return false;}
}
void showPrivacyOptions(){
if(information==null||destroyed||policy.call||!policy.foreground)return;
// Consent is cleared while the privacy form is open, hiding ads until `finish()` recomputes it.
policy.consent=false;policy.consentScreen=true;changed.run();
try{
UserMessagingPlatform.showPrivacyOptionsForm(activity,error->{
if(error!=null)Log.w("NoidAds","Privacy options: "+error.getErrorCode());
finish();
});
}catch(RuntimeException|LinkageError error){Log.w("NoidAds","Privacy options unavailable",error);finish();}
}
void showPrivacyMenu(){
if(destroyed||policy.call||!policy.foreground)return;
new AlertDialog.Builder(activity).setTitle("Advertising privacy choices")
.setItems(new String[]{"Consent / Do not sell or share","Age group","Privacy notice"},(dialog,which)->{
if(which==0){
// Uses the UMP privacy form when one is required; otherwise shows an explanatory dialog.
if(privacyOptionsRequired()){showPrivacyOptions();return;}
new AlertDialog.Builder(activity).setTitle("Advertising privacy")
.setMessage(audience.restricted()
?"Advertising uses restricted treatment for this age group. Personalised advertising consent is not requested. Contact info@vendor.example for privacy requests."
:"Google has no privacy form available right now. You can try again after reopening the app, or contact info@vendor.example.")
.setPositiveButton("OK",null).show();
}else if(which==1){
policy.consent=false;policy.consentScreen=true;changed.run();
// Resetting `requested` makes the next `gatherWhenSafe` rerun the consent request with the new
// band.
audience.choose(()->{requested=false;policy.consentScreen=false;changed.run();});
}else{
try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.vendor.example/privacy/")));}
catch(RuntimeException error){Log.w("NoidAds","Privacy notice unavailable",error);}
}
}).show();
}
private void finish(){
if(destroyed)return;
// Consent is cleared first, so an exception from `canRequestAds` leaves it false.
policy.consentScreen=false;policy.consent=false;
try{policy.consent=information!=null&&information.canRequestAds();}
catch(RuntimeException|LinkageError error){Log.w("NoidAds","Consent status unavailable",error);}
// Example: `canRequestAds` returns true but `configure` fails, so consent ends false and ads are
// not initialised.
policy.consent=policy.consent&&audience.configure();
if(policy.consent)((NoidApplication)activity.getApplication()).initializeAds(activity);
changed.run();
}
/**
 * `destroyed` stops `finish()` and pending callbacks from writing to the policy.
 */
void destroy(){destroyed=true;audience.dismiss();}
}
