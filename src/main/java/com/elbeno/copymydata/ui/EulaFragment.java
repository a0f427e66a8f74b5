/*
 * Shows the licence agreement page. It picks a licence HTML asset that matches the device locale
 * and loads it into a WebView, then offers agree, decline and email actions. Agree moves the pager
 * forward once, decline closes the activity, and email reads the same asset, empties its head
 * section and passes the body as styled text to an email app through a mailto intent. Each time
 * the page is made visible, the agree guard is reset and the licence scrolls back to the top.
 */
package com.elbeno.copymydata.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMUtilsFileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class EulaFragment extends FragmentBase  {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String TAG = "EulaFragment";
    
    private WebView eulaWebView;
    private ScrollView scrollView;
    /**
     * Guards the agree action so that repeated taps move the pager forward only once;
     * setMenuVisibility(true) sets it back to false.
     */
    private boolean bAgree = false;
    private String localisedEulaFile = "";
    /**
     * These tags are lowercase because stripHtmlHeader searches a lowercased copy of the HTML, so
     * head tags in any letter case are found.
     */
    static final String kHtmlHeadStart= "<head>";
	static final String kHtmlHeadEnd= "</head>";

	public static final EulaFragment newInstance() {
	    EulaFragment f = new EulaFragment();
	    return f;
	}

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = null;
	        
	        // Both layouts must provide every view id looked up below, because the results are
	        // used without null checks.
	        if(ScreenUtils.isSmallScreen(getPageActivityRef())	) {
	        	v = inflater.inflate(R.layout.eula_small_fragment, container, false);
	        }
	        else {
	        	v = inflater.inflate(R.layout.eula_fragment, container, false);
	        }
	        
	        TextView tv = (TextView)v.findViewById(R.id.agree_text);
	        tv.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		// The pager moves before the flag is set, and the flag stays true until the
	        		// page is made visible again.
	        		if(!bAgree) {
	        			navigateNext(getPageActivityRef().getPagerRef());
	        			bAgree = true;
	        		}
				}
	        	
	        });
	        
	        TextView tvdecline = (TextView)v.findViewById(R.id.disagree_text);
	        tvdecline.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		getPageActivityRef().closeActivity();
				}
	        	
	        });
	        
	        
	        TextView tvEmail= (TextView)v.findViewById(R.id.email_text);
	        tvEmail.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		emailEula();
				}
	        	
	        });
	        
	        localisedEulaFile = getLocalizedEula();
	        String localisedEulaPath = "file:///android_asset/eula/" + localisedEulaFile;
	        eulaWebView = (WebView) v.findViewById(R.id.eulaWebview); 
	        eulaWebView.loadUrl(localisedEulaPath);
	        scrollView = (ScrollView) v.findViewById(R.id.license_agree_scrollView);
	        return v;
	    }
	    	
	/**
	 * Maps the configured locale to a licence file through a chain of conditionals in which the
	 * first match wins. Each region-specific test must therefore stay before the plain language
	 * test it refines: fr_CA gives FrenchCanadianLicense.html because it is tested before plain
	 * fr, while fr_FR falls through to FrenchLicense.html. Any language not in the chain ends at
	 * EnglishLicense.html.
	 */
	private String getLocalizedEula() {
	    Configuration config = getResources().getConfiguration();
	
	    // Localize EULA
	    Locale current = config.locale;
	    String languageCode = current.getLanguage();
	    logit("language code " + languageCode);
	    logit("locale code " + current.toString());
	
	    // Region tests compare the whole Locale.toString() form, such as pt_BR, while language
	    // tests use only getLanguage().
	    String eulaFile = languageCode.equals("ar") ? "ArabicLicense.html" : 
	                     current.toString().equals("zh_rHK") ? "CantoneseLicense.html" :
	                     languageCode.equals("hr") ? "CroatianLicense.html" :
	                     languageCode.equals("cs") ? "CzechLicense.html" :
	                     languageCode.equals("da") ? "DanishLicense.html" :
	                     languageCode.equals("nl") ? "DutchLicense.html" :
	                     languageCode.equals("en") ? "EnglishLicense.html" :
	                     languageCode.equals("fi") ? "FinnishLicense.html" :
	                     current.toString().equals("fr_CA") ? "FrenchCanadianLicense.html" :
	                     languageCode.equals(Locale.FRENCH.getLanguage()) ? "FrenchLicense.html" :
	                     languageCode.equals(Locale.GERMAN.getLanguage()) ? "GermanLicense.html" :
	                     languageCode.equals("el") ? "GreekLicense.html" :
	                     languageCode.equals("iw") ? "HebrewLicense.html" :
	                     languageCode.equals("hi") ? "HindiLicense.html" :
	                     languageCode.equals("hu") ? "HungarianLicense.html" :
	                     languageCode.equals("in") ? "IndonesianLicense.html" :
	                     languageCode.equals("it") ? "ItalianLicense.html" :
	                     languageCode.equals("ja") ? "JapaneseLicense.html" :
	                     languageCode.equals("ko") ? "KoreanLicense.html" :
	                     languageCode.equals("ms") ? "MalayLicense.html" :
	                     current.toString().equals("es_MX") ? "MexicanSpanishLicense.html" : 
	                     languageCode.equals("nb") ? "NorwegianLicense.html" :	// Norwegian
	                     languageCode.equals("pl") ? "PolishLicense.html" :
	                     current.toString().equals("pt_BR") ? "BrazilianPortugueseLicense.html" : 
	                     languageCode.equals("pt") ? "PortugueseLicense.html" :
	                     languageCode.equals("ro") ? "RomanianLicense.html" :
	                     languageCode.equals("ru") ? "RussianLicense.html" :
	                     (current.toString().equals("zh_TW") || current.toString().equals("zh_HK")) ? "TraditionalChineseLicense.html" :
	                     languageCode.equals("zh") ? "SimplifiedChineseLicense.html" :
	                     languageCode.equals("sk") ? "SlovakLicense.html" :
	                     current.toString().equals("ca_ES") ? "CatalanLicense.html" :
	                     languageCode.equals("es") ? "SpanishLicense.html" :
	                     languageCode.equals("sv") ? "SwedishLicense.html" :
	                     languageCode.equals("th") ? "ThaiLicense.html" :
	                     languageCode.equals("tr") ? "TurkishLicense.html" :
	                     languageCode.equals("uk") ? "UkrainianLicense.html" :
	                     languageCode.equals("vi") ? "VietnameseLicense.html" : "EnglishLicense.html";
	    return eulaFile;
	}
	/**
	 * Opens the locale-matched licence from the assets and passes the stream to sendHtmlEmail. If
	 * the asset is missing, the IOException is only printed and no email screen appears.
	 */
	private void emailEula() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getPageActivityRef()).getAccounts();
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        String possibleEmail = account.name;
		        break;
		    }
		}
		
        try {
			String localisedEulaFile = getLocalizedEula();
			String eulaSubPath = "eula" + File.separator + localisedEulaFile;
			logit("emailEula, Eula Path: " + eulaSubPath);

			InputStream eulaStream = getResources().getAssets().open(eulaSubPath);
			sendHtmlEmail(eulaStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** 
	  * setMenuVisibility
	  */
	 @Override
	 public void setMenuVisibility(boolean visible) {
		 super.setMenuVisibility(visible);

		 // When visible is true, the agree guard is cleared, the host's double-back state is
		 // reset, and the navigation bar is shown with its second flag false.
		 if(visible) {
			 bAgree = false;
			 getPageActivityRef().doubleBackReset();
			 getPageActivityRef().setNavigationVisibility(true);
			 getPageActivityRef().setNavigationButtonVisibility(true, false);
			 
			 scrollView.smoothScrollTo(0, 0);
			 getPageActivityRef().getWindow().getDecorView().clearFocus();
		 }
		 	
	 }
	 
	    /**
	     * The mailto: data limits ACTION_SENDTO to email handlers, and the resolveActivity check
	     * skips startActivity when no handler exists; without that check, startActivity would
	     * throw ActivityNotFoundException.
	     */
	    public void composeEmail(String[] addresses, String subject) {
	    	logit("composeEmail, Subject:" + subject);
	    	
	        Intent intent = new Intent(Intent.ACTION_SENDTO);
	        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
	        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
	        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        if (intent.resolveActivity(getPageActivityRef().getPackageManager()) != null) {
	            startActivity(intent);
	        }
	    }
	    
	    /**
	     * Html.fromHtml turns the markup into styled text, so the mail body does not show raw
	     * tags; the single-argument form is deprecated on newer Android, which is why the warning
	     * is suppressed. Any exception is logged and no intent is started.
	     */
	    @SuppressWarnings("deprecation")
		private void sendHtmlEmail(InputStream aEulaStream) {
	    	logit("sendEmail");
	    	
	    	try {
	            String subjectString = getString(R.string.TERMS_EMAIL_TITLE);	// Terms and Conditions

	            // Get Eula contents and strip out the head section
	            String eulaContents = EMUtilsFileIO.getFileContents(aEulaStream);
	            String eulaBody = stripHtmlHeader(eulaContents);
	            // Create the intent to send
	            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
	            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
	            		subjectString);
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(eulaBody));
	            if (intent.resolveActivity(getPageActivityRef().getPackageManager()) != null) {
		            startActivity(intent);
	            }
	    	} catch(Exception e) {
	    		errorit("sendHtmlEmail, Exception: " + e);
	    	}
	    }
	    
	    /**
	     * Keeps both head tags and drops what lies between them. Example: for
	     * "<html><head><title>T</title>\n</head><body>", headStart is 6 and becomes 12, and
	     * headEnd is 29 and becomes 28. The result is "<html><head>" + "\n</head><body>", so the
	     * character just before the closing tag remains.
	     */
	    private String stripHtmlHeader(String aContents) {
	    	String contents = aContents.toLowerCase();
	    	
	    	int headStart = (contents.indexOf(kHtmlHeadStart));
	    	int headEnd = (contents.indexOf(kHtmlHeadEnd));
	    	
	    	logit("stripHtmlHeader, Start: " + headStart + ", End: " + headEnd);
	    	
	    	if(headStart != -1 && headEnd != -1) {
	    		headStart +=kHtmlHeadStart.length();
	    		headEnd--;
	    		// The indices come from the lowercased copy but are applied to the original, so
	    		// the remaining text keeps its original casing.
	    		aContents = aContents.substring(0,headStart) + aContents.substring(headEnd);
	    	}
	    	else {
	    		// If either tag is missing, the HTML is returned unchanged.
	    		logit("stripHtmlHeader, Unable find HEAD contents");
	    	}
	    	
	    	return(aContents);
	    }

		    /**
	     * Logging routines
	     */
	    private static void traceit(String aText) {
	        DLog.verbose(TAG, aText);
	    }


	    private static void logit(String aText) {
	        DLog.log(TAG, aText);
	    }


	    private static void warnit(String aText) {
	        DLog.warn(TAG, aText);
	    }


	    private static void errorit(String aText) {
	        DLog.error(TAG, aText);
	    }

}
