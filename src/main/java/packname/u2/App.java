/*
 * Runs a ball-lining test game in one activity whose whole state lives in the static Stt.xx
 * object. The menu's edit fields are checked and copied into Stt.xx. init then draws ball sprites
 * and the board into an off-screen bitmap that HeatView shows. A tap selects a ball and FindZero
 * marks the empty cells it can reach. Moving the ball into one of them runs DeleteBallLine, which
 * either throws new balls or ends the round. Stt.xx is serialized to preferences as hex on pause
 * and on back and reloaded in onResume, and a finished test can be uploaded over HTTP on a
 * background thread, followed by a fetch of recent results.
 */
package packname.u2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class App extends Activity implements View.OnClickListener
{	View 						mNewButton;
	View 						mContButton;
	View 						mExitButton;
	View 						mHowButton;
    /**
     * Mirror the text fields Stt.xx.mA..mP: colours, rounds, annihilations per round, ball count,
     * cell size setting and progress bits, in that order.
     */
    EditText 					mEditA, mEditB, mEditC, mEditD, mEditP, mEditE;
    EditText 					oControl;
    AlertDialog.Builder 		alertBuilder;
	static AlertDialog  		infoDialog;
	static AlertDialog			alert;
    /**
     * 1 while a download runs and 0 once its body is in d_b; InternetW and get_10_last poll it
     * from their own thread.
     */
    static int					downloadPending;
    private Thread 				downloadThread;
    /**
     * Recreated in each onResume on the main thread; DownloadThread posts to it.
     */
    private static Handler   	handler;
    
    HeatView 			hiView;
    Intent	 			intent;
    
    Context  context;

    Paint textPaint, ballPaint;
    Canvas boardCanvas, spriteCanvas, smallSpriteCanvas;
    Bitmap ballBitmaps[], ballBitmapGrid[][], buff;
    Canvas canvasGrid[][];
    
    RadialGradient glowGradients[][];
    Paint glowPaints[][];

    public Stt s;

    SharedPreferences 	preferences;
    int cbs=0;
    Random 	  		rando;
    /**
     * True when restop found nothing usable, so Continue acts like New; backin clears it.
     */
    boolean     	newStt = false;

    /**
     * init reads these after hiView.getHW() to size the board bitmap.
     */
    int      Width, Height;

    /**
     * Downloads qs off the main thread. On an IOException downloadPending stays 1 and the waiting
     * loop times out.
     */
    public class DownloadThread extends Thread
	{		public void run()
		{   	try{	downloadPage( Stt.xx.qs );
					// downloadPage has already cleared downloadPending; this repeats it on the
					// handler's thread.
					handler.post( new DownloadDone() );
		    	}catch (IOException e)		{	e.printStackTrace();
		    	}
		}
	}

    public static class DownloadDone implements Runnable
	{		public void run()
		{		downloadPending=0;
		}
	}
    
    /**
     * Saves Stt.xx first and then drops the views and drawing objects; onResume builds a new
     * HeatView and restores state, and init recreates the bitmaps.
     */
    protected void onPause()
	{	super.onPause();

    	savep();
    	
    	// Only this field is cleared; the static Stt.xx object itself stays.
    	s	  		  = null;
    	intent		  = null;
    	hiView        = null;
    	boardCanvas   = null;
    	textPaint     = null;
    	ballPaint     = null;
    	spriteCanvas  = null;
    	smallSpriteCanvas  = null;
    	ballBitmapGrid= null;
	   	buff 		  = null;
	}


    /**
     * Runs on DownloadThread. Clears d_b first and throws IOException on any status but 200.
     * Otherwise it stores the body in d_b and sets downloadPending to 0.
     */
    private void downloadPage(String url) throws IOException
	{	Stt.xx.d_b="";
		
		HttpGet r = new HttpGet( url );
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(r);
		
		StatusLine status = response.getStatusLine();
		
		int         responseCode = status.getStatusCode();  // Get error status if error occurs
		// A non-200 status throws before downloadPending is touched, so the caller's wait loop
		// runs out.
		if( responseCode != HttpURLConnection.HTTP_OK)
		{	throw new IOException("Download failed, HTTP response code " + responseCode + " - " + status.getReasonPhrase());
		}
		HttpEntity entity = response.getEntity();
		
		// Reads the whole body into one string, which get_10_last later splits at its line
		// markers.
		Stt.xx.d_b=EntityUtils.toString(entity);

		App.downloadPending = 0;
	}
    
    /**
     * Expects an even-length string of hex digits, as byteArrayToHexString writes. Each pair
     * becomes one byte, e.g. "0aff" gives {10, -1}, since Integer.decode("0xff") is 255 and the
     * cast keeps its low 8 bits.
     */
    public static byte[] HexStringToByteArray( String s )
    {	byte []b = new byte[ s.length() / 2 ];
        for( int i=0; i < s.length(); i+=2 )
        {  	int val = Integer.decode( "0x" + s.charAt(i) + s.charAt(i + 1) );
           	b[ i / 2 ] = (byte)val;
        }
        return b;
    }
    


	/**
	 * Writes each byte as two lowercase hex digits. Adding 0x100 forces three digits and
	 * substring(1) drops the leading 1, e.g. byte -1 gives 511, "1ff", "ff", and byte 10 gives
	 * 266, "10a", "0a".
	 */
	public String byteArrayToHexString(byte[] b) 
	{
		String result = "";
		
		for (int i=0; i < b.length; i++) 
		{
			result +=
	          Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
	    return result;
	}
	
    /**
     * Saves with Java serialization, so Stt and everything it holds must be Serializable. The
     * bytes go in as hex text under "BBB" in this activity's private preferences, which restop
     * reads back.
     */
    protected void savep()
	{   s=Stt.xx;

    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	ObjectOutput out = null;
    	try 
    	{	out = new ObjectOutputStream( bos );   
    		out.writeObject( s );
    		out.flush();
    		out.close();
    	} 
    	catch (IOException e) 
    	{	e.printStackTrace();
    	}

		SharedPreferences.Editor ed = getPreferences( MODE_PRIVATE ).edit();
		
		String st = byteArrayToHexString( bos.toByteArray() );
		
		ed.putString( "BBB", st );
		// commit writes synchronously, so the entry is stored before onPause or backin go on.
		ed.commit();
	}
	
	/**
	 * Reads what savep stored. Without a saved entry, or with one that can't be read, a fresh Stt is
	 * used, and newStt makes Continue read the entry fields. Either way Stt.xx is replaced at the end.
	 */
	protected void restop()
	{   SharedPreferences settings = getPreferences( MODE_PRIVATE );
		Object    o = null;
		
		// null when savep has never run.
		String    st = settings.getString( "BBB", null);
		if( st != null )
		{	ByteArrayInputStream bis = new ByteArrayInputStream( HexStringToByteArray( st ) );
	    	ObjectInputStream in = null;
	    	try 
	    	{	in = new ObjectInputStream( bis );
	    	} 
	    	catch (StreamCorruptedException e) 
	    	{	e.printStackTrace();
		    	in = null;
	           
		    }catch (IOException e) 
	    	{	e.printStackTrace();
		    	in = null;
	           
		    }
	    	try
	    	{   if( in != null ) o = in.readObject();
	    	}catch (OptionalDataException e)
	    	{	e.printStackTrace();
	           
	        }catch (ClassNotFoundException e)
	    	{	e.printStackTrace();
	           
	        }catch (IOException e)
	    	{	e.printStackTrace();
	           
	        }

	    	s = (Stt) o;
	    	newStt = false;
		}
		if( o == null )
		{   s = new Stt();
			newStt  = true;
			Stt.xx.wh=0;
		}
	    // From here the rest of onResume reads the restored or new state, wh above all.
	    Stt.xx = s;
	}
	
	/**
	 * Back never closes the activity: it saves and shows the menu again, even from the menu
	 * itself. Only Exit calls finish.
	 */
	@Override
	public void onBackPressed() 
	{	
		savep();
		
		backin();
	}

	/**
	 * Rebuilds the menu in place and refills the fields from Stt.xx as stored. Unlike onResume it
	 * puts in no defaults, and clearing newStt makes Continue resume the current game.
	 */
	void backin()
	{   setContentView(R.layout.app);

		mNewButton     = findViewById(R.id.bu_new);
		mNewButton.setOnClickListener( this );
		
		mContButton    = findViewById(R.id.bu_continue);
		mContButton.setOnClickListener( this );
		
		mHowButton  = findViewById(R.id.bu_how);
		mHowButton.setOnClickListener( this );
		
		mExitButton     = findViewById(R.id.bu_exit);
		mExitButton.setOnClickListener( this );
		
		mEditA = findViewById(R.id.a);
		mEditB = findViewById(R.id.b);
		mEditC = findViewById(R.id.c);
		mEditD = findViewById(R.id.d);
		mEditE = findViewById(R.id.e);
		mEditP = findViewById(R.id.cb1);
		
		mEditA.setText( Stt.xx.mA );
		mEditB.setText( Stt.xx.mB );
		mEditC.setText( Stt.xx.mC );
		mEditD.setText( Stt.xx.mD );
		mEditE.setText( Stt.xx.mE );
		mEditP.setText( Stt.xx.mP );

		newStt = false;
	}

    /**
     * sstr holds ball count, colours, rounds and annihilations per round, and moves, separated by
     * edi. With defaults and 100 moves that is 42, 7, "5 12" and 100, each followed by edi. Appi
     * is started for a result, and onActivityResult ignores the request and result codes.
     */
    public void openForm()
    {	Stt.xx.sstr = Stt.xx.sharov + Stt.xx.edi + Stt.xx.kcb + Stt.xx.edi + Stt.xx.rnd1 + " " + Stt.xx.rnd2
    			+ Stt.xx.edi + Stt.xx.sha + Stt.xx.edi;
    	
		Intent intent = new Intent( App.this, Appi.class );
		
		//Start the form activity
        startActivityForResult(intent, 1);
     }

    /**
     * set1 0 means upload. sstr, built in openForm, is sent as the URL, and only if that finishes is
     * the results list fetched. Otherwise the menu returns. The uploads wait for their downloads, so
     * they run on a thread of their own, started from the handler once onResume has reloaded Stt.xx.
     */
    protected void onActivityResult(int requestCode, 
	                               int resultCode,
	                               Intent intent)
    {	if( Stt.xx.set1 == 0 )
		{   Stt.xx.wh=7;
			// hma is zeroed by the Yes button and counts upload attempts from then on.
			Stt.xx.hma++;

			// Copied into a final local so the anonymous thread can use it; qs is set only inside
			// that thread.
			final String url = Stt.xx.sstr;
			handler.post( new Runnable() { public void run() { new Thread() { public void run()
			{	Stt.xx.qs = url;
				InternetW(); 

				// 0 only when the upload finished inside InternetW's wait.
				if( downloadPending == 0 )
				{	Stt.xx.qs = "http://iqtest.example/cgi-bin/test_mr_ru.pl";
					get_10_last();
				}
			} }.start(); } } );
		}else 
		{	backin();
		}
	}
    
    /**
     * Sets downloadPending to 1, starts the download and polls every 500 ms up to 50 times (25 s),
     * blocking the calling thread meanwhile. onActivityResult calls it off the UI thread, so what it
     * shows is posted there, unless the app was closed meanwhile.
     */
    public void InternetW()
    { 	downloadPending=1;
    	
    	// A new thread per call; the previous one is not joined.
    	downloadThread = new DownloadThread();
		downloadThread.start();

		runOnUiThread( new Runnable() { public void run() { Toast.makeText( App.this, "Connecting To Server", Toast.LENGTH_SHORT ).show(); } } );
			    
    	// i counts only completed sleeps, so an interrupt retries without using up one of the 50
    	// polls.
    	for( int i=0; downloadPending != 0 && i < 50; )
		{	try 
			{	Thread.sleep( 500 );
				i++;
			}catch (InterruptedException e){ e.printStackTrace(); }
		}
			
		// A success shows nothing here; only a timeout opens the dialog.
		if( downloadPending != 0 ) runOnUiThread( new Runnable() { public void run() { if( !isFinishing() )
    	{   infoDialog.setTitle( "No connection to server" );    				   
    	    infoDialog.setMessage( "Please try again later" );				           
    	    infoDialog.show();
    	} } } );
    }
    
    /**
     * Same pattern as InternetW but waits at most 14 × 500 ms = 7 s. It always shows infoDialog,
     * either with the results or with the failure text.
     */
    public void get_10_last()
    {   downloadPending=1;
    	
    	downloadThread = new DownloadThread();
		downloadThread.start();

		runOnUiThread( new Runnable() { public void run() { Toast.makeText( App.this, "Connecting To Server", Toast.LENGTH_SHORT ).show(); } } );

		for( int i=0; downloadPending != 0 && i < 14; )
		{	try 
			{	Thread.sleep( 500 );
				i++;
			}catch (InterruptedException e){ e.printStackTrace(); }
		}

		// The page is read and shown on the UI thread, unless the app was closed meanwhile.
		runOnUiThread( new Runnable() { public void run() { if( isFinishing() ) return;
		if( downloadPending == 0 )
		{	Stt.xx.indn=Stt.xx.d_b.indexOf( "<br>" );
			// Skips past the first "<br>" (4 characters) and keeps up to the next twelve lines.
			if( Stt.xx.indn > -1 ) 
			{	Stt.xx.indn += 4;
				Stt.xx.usp = "";
				
				// collect the first 12 result lines
				for( int jj=0; jj < 12; jj++ )
				{	int j=Stt.xx.d_b.indexOf( "<br>", Stt.xx.indn );
					// A page with fewer than twelve more markers after the first ends the list early.
					if( j < 0 ) break;
					// Takes the text between the current start and the next marker. For
					// "x<br>a<br>b<br>" the start is 5 and the end 6, giving "a".
					Stt.xx.usp += Stt.xx.d_b.substring( Stt.xx.indn, j );
					Stt.xx.usp += '\n';
					// Keeps the page from the marker's closing '>', and indn 1 skips that
					// character. In the example d_b becomes ">b<br>" and the next line is "b".
					Stt.xx.d_b = Stt.xx.d_b.substring( j + 3 );
					Stt.xx.indn=1;
				}
				Stt.xx.usp += '\0';
			}
		    
			infoDialog.setTitle( "Last results:" );    				   
			infoDialog.setMessage( Stt.xx.usp );				           
		}else 
		{	infoDialog.setTitle( "No connection to server" );    				   
			infoDialog.setMessage( "Please try again later" );				           
		}
		
		// The cancel listener set in onResume calls onBackPressed, so dismissing this dialog saves
		// and returns to the menu.
		infoDialog.show();
		} } );
	}
    
    /**
     * After this d_b stays null until downloadPage sets it to "" at its start.
     */
    public void resetPage()
    {	if( Stt.xx.d_b!=null ) 
		{	Stt.xx.d_b = null;
		}
		return;
	}

    @Override
    protected void onDestroy() 
    {	super.onDestroy();
    }

    /**
     * requestWindowFeature must come before any content view is set; the layout is only set later,
     * in onResume.
     */
    public void onCreate( Bundle savedInstanceState )
    {	super.onCreate( savedInstanceState );

        requestWindowFeature( Window.FEATURE_NO_TITLE );
    }
    
    public void onResume()
    {	super.onResume();
    	
    	getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
    	getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    	
    	// Keeps the soft keyboard hidden when the menu with its edit fields appears.
    	getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
    	
    	// A null buff tells getdata1a there is no board bitmap yet to redraw.
    	buff = null;

    	// A fresh view each resume; the menu is shown first, and New or Continue attach the view.
    	hiView = new HeatView( this );
    	s = new Stt();
    	// Replaces Stt.xx before anything below reads it.
    	restop();
    	
    	// Created on the main thread, so a DownloadDone posted from the download thread runs there.
    	handler = new Handler();
		setContentView(R.layout.app);

		mNewButton     = findViewById(R.id.bu_new);
		mNewButton.setOnClickListener( this );
		
		mContButton    = findViewById(R.id.bu_continue);
		mContButton.setOnClickListener( this );
		
		mHowButton  = findViewById(R.id.bu_how);
		mHowButton.setOnClickListener( this );
		
		mExitButton     = findViewById(R.id.bu_exit);
		mExitButton.setOnClickListener( this );
		
		// Static and rebuilt each resume, so background code always posts to the dialog of the
		// current activity.
		infoDialog = new AlertDialog.Builder( this ).create();
		infoDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{ public void onCancel(DialogInterface dialog )
			    { onBackPressed();
				}
			});
		
		// Clears the help text and the last page carried over in the restored state.
		Stt.xx.usp = "";
		Stt.xx.d_b = "";

		alertBuilder = new AlertDialog.Builder( App.this );
		// "No" returns to the menu; "Yes" clears set1 and hma before openForm opens the upload form.
		alertBuilder.setMessage( "Save it in Internet ?" )
					.setCancelable( false )
					.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
					{	public void onClick( DialogInterface dialog, int id )
						{	Stt.xx.set1 = 0; 
							Stt.xx.hma=0;
							openForm();
						}
					})
					.setNegativeButton( "No", new DialogInterface.OnClickListener()
					{	public void onClick( DialogInterface dialog, int id )
						{	dialog.cancel();
							onBackPressed();
						}
					});
		// viv shows this when the test has finished, and Yes leads to openForm.
		alert = alertBuilder.create();

		mEditA = findViewById(R.id.a);
		mEditB = findViewById(R.id.b);
		mEditC = findViewById(R.id.c);
		mEditD = findViewById(R.id.d);
		mEditE = findViewById(R.id.e);
		mEditP = findViewById(R.id.cb1);
		
		// Only a started game (wh above 0) refills the fields. Missing values get the same
		// defaults as getdata1a: 7 colours, 5 rounds, 12 annihilations per round, 42 balls, cell
		// setting 999 and progress bits 7.
		if( Stt.xx.wh > 0 )
		{   if( Stt.xx.mA == null ) Stt.xx.mA="7";
			mEditA.setText( Stt.xx.mA );
        if( Stt.xx.mB == null ) Stt.xx.mB="5";
   			mEditB.setText( Stt.xx.mB );
   		if( Stt.xx.mC == null ) Stt.xx.mC="12";
   			mEditC.setText( Stt.xx.mC );
   		if( Stt.xx.mD == null ) Stt.xx.mD="42";
   			mEditD.setText( Stt.xx.mD );
   		if( Stt.xx.mE == null ) Stt.xx.mE="999";
   			mEditE.setText( Stt.xx.mE );
   		if( Stt.xx.mP == null ) Stt.xx.mP="7";
   			mEditP.setText( Stt.xx.mP );
		}   	
    }

    /**
     * Buttons are compared by identity with the views found in onResume or backin.
     */
    public void onClick(View v) 
    {	if( v == mNewButton )
    		{	buff = null;
    			Stt.xx.sstr = "";
    			// fin 0 lets init build a new board.
    			Stt.xx.fin=0;
    			getdata1();
    		}

    	if( v == mContButton )
    		{	buff = null;
    			
    			// With wh 0 no game has been set up, so any old sstr is dropped.
    			if( Stt.xx.wh == 0 )
    			{ Stt.xx.sstr = "";
    			}
    			// A finished test goes straight to the upload form instead of resuming.
    			if( Stt.xx.fin == 1 )
    			{	openForm();
    			}else
    			{   if( newStt || Stt.xx.kcb == 0 )
    			    {	getdata1();
    			    }else 
    				{	Stt.xx.wh=3;
    					
    					Stt.xx.mE = mEditE.getText().toString();
    					if( Stt.xx.mE == null ) Stt.xx.mE = "";
    					if( Stt.xx.mE.length() == 0 )
    						Stt.xx.mE = "999";
    					Stt.xx.dq = Integer.parseInt( Stt.xx.mE );
    					
    					if( Stt.xx.dq < 5 || Stt.xx.dq > 999 )
    					{   Stt.xx.dq = 999;
    						Stt.xx.mE = "999";
    					}
    				}
    				// A new HeatView each time.
    				setContentView( hiView = new HeatView( App.this ) );
    				hiView.requestFocus();
    			}
    		}
    	
    	// The help text is built in usp and shown with Linkify, so its web addresses can be
    	// tapped.
    	if( v == mHowButton )
			{	Stt.xx.usp = "Copyright \u00A9 Alex N. Sample 2012-2021. All rights reserved.";
			    Stt.xx.usp += "\n\nBuild horizontally, vertically or diagonally lines of 5";
				Stt.xx.usp += " same-colored balls by a minimum of moves";
				Stt.xx.usp += ". The lines of > 5 balls don't improve IQ score";
				Stt.xx.usp += ". After an annihilation of 5";
				Stt.xx.usp += " balls, 5 new balls";
				Stt.xx.usp += " (they are shown to the left or top) will be thrown.";
				Stt.xx.usp += " \nThe test is not stopping by time, but by end of last round.";
				Stt.xx.usp += " It does not take into account the time of thinking, so it makes";
				Stt.xx.usp += " no sense to rush.";
				Stt.xx.usp += "\nIQ is shown only for default settings at the end of test.";
				Stt.xx.usp += " The progress score isn't IQ." + " Default settings: ";
				Stt.xx.usp += "7 colors, 42 balls";
				Stt.xx.usp += ", 5 rounds";
				Stt.xx.usp += ", each of which has 12 annihilations";
				Stt.xx.usp += ".";
				
				Stt.xx.usp += "\n" + '"';
				Stt.xx.usp += "show progress";
				Stt.xx.usp += '"';
				Stt.xx.usp += " is a sum of the numbers: to show\n";
				Stt.xx.usp += " 1 - progress bar of a round;\n";
				Stt.xx.usp += " 2 - current result;\n";
				Stt.xx.usp += " 4 - progress bar  for the test"; 

				Stt.xx.usp += "\n or 0 - not show any progress (";
				Stt.xx.usp += "result - at the end of the test";
				Stt.xx.usp += ").";
				Stt.xx.usp += "\nThe color of progress bars";
				Stt.xx.usp += " is changed at the end of rounds.";

				Stt.xx.usp += "\n\nThis program is intended for home, noncommercial using only. ";
				Stt.xx.usp += "The author does not take a responsibility for any consequences of its using.";
							
				Stt.xx.usp += "\n\nhttp://iqtest.example site explains why random tests are the only means of measuring IQ.";
				Stt.xx.usp += "\n\nhttp://iqtest.example/cgi-bin/test_r_en.pl - last results.";
				Stt.xx.usp += "\0";

				SpannableString s = new SpannableString( Stt.xx.usp );
				Linkify.addLinks( s, Linkify.ALL );
				      
				AlertDialog d = new AlertDialog.Builder( this )
				    .setMessage( s )
				    .setTitle( "How to use the Random IQ Test" )
				    .create();
				    d.show();
				      
				    // Make the textview clickable. Must be called after show()
				    ((TextView)d.findViewById( android.R.id.message ) ).setMovementMethod( LinkMovementMethod.getInstance() );
			}
    	
    	if( v == mExitButton )
    		{
    			// Leaving this way still runs onPause, which saves Stt.xx.
    			finish();
    		}
    }
    
    /**
     * Copies all six fields into Stt.xx before getdata1a checks them.
     */
    private void getdata1()
    {	Stt.xx.mA = mEditA.getText().toString();
    	if( Stt.xx.mA == null ) Stt.xx.mA = "";
        Stt.xx.mB = mEditB.getText().toString();
    	if( Stt.xx.mB == null ) Stt.xx.mB = "";
    	Stt.xx.mC = mEditC.getText().toString();
    	if( Stt.xx.mC == null ) Stt.xx.mC = "";
    	Stt.xx.mD = mEditD.getText().toString();
    	if( Stt.xx.mD == null ) Stt.xx.mD = "";
    	Stt.xx.mE = mEditE.getText().toString();
    	if( Stt.xx.mE == null ) Stt.xx.mE = "";
    	
    	Stt.xx.mP = mEditP.getText().toString();
    	if( Stt.xx.mP == null ) Stt.xx.mP = "";
    	
    	getdata1a( Stt.xx.mA, Stt.xx.mB, Stt.xx.mC, Stt.xx.mD, Stt.xx.mE, Stt.xx.mP );
    }
    
    /**
     * Each value follows the same rule: an empty field takes the default, and a value out of range
     * is reset in both the number and its saved text. For example kcb "0" gives 7 and mA "7". The
     * ranges are 1..7 colours, 1..99999 rounds and annihilations, 1..59 balls and 10..999 for the
     * cell size.
     */
    private void getdata1a( String textA, String textB, String textC, String textD, String textE, String textP )
    {	if( textA.length() == 0 )
	    { textA = "7"; 
	      Stt.xx.mA = "7";
	    }
	    Stt.xx.kcb=Integer.parseInt( textA );
	    if( Stt.xx.kcb < 1 || Stt.xx.kcb > 7 )
	    { Stt.xx.kcb = 7;
	      Stt.xx.mA = "7";
	    }
	    if( textB.length() == 0 )
		    { textB = "5"; 
	          Stt.xx.mB = "5";
	        }
	    Stt.xx.rnd1=Integer.parseInt( textB );
	    if( Stt.xx.rnd1 < 1 || Stt.xx.rnd1 > 99999 )
	    { Stt.xx.rnd1 = 5;
          Stt.xx.mB = "5";
		}
	    
	    if( textC.length() == 0 )
	    { textC = "12"; 
          Stt.xx.mC = "12";
	    }
	    Stt.xx.rnd2 = Integer.parseInt( textC );
	    if( Stt.xx.rnd2 < 1 || Stt.xx.rnd2 > 99999 )
	    { Stt.xx.rnd2 = 12;
          Stt.xx.mC = "12";
		}
	    
	    if( textD.length() == 0 )
	    { textD = "42"; 
          Stt.xx.mD = "42";
	    }
	    Stt.xx.sharov = Integer.parseInt( textD );
	    if( Stt.xx.sharov < 1 || Stt.xx.sharov > 59 )
	    { Stt.xx.sharov = 42;
          Stt.xx.mD = "42";
	    }
	    
	    if( textE.length() == 0 )
	    { textE = "999"; 
          Stt.xx.mE = "999";
	    }
	    Stt.xx.dq = Integer.parseInt( textE );
	    if( Stt.xx.dq < 10 || Stt.xx.dq > 999 )
	    { Stt.xx.dq = 999;
          Stt.xx.mE = "999";
	    }
	    
	    if( Stt.xx.mP.length() == 0 )
	    {	textP = "7"; 
           	Stt.xx.mP = "7";
	    }
	    // Only capped from above at 7; viv reads its three bits as a value from 0 to 7.
	    Stt.xx.cbs = Integer.parseInt( textP );
	    if( Stt.xx.cbs > 7 ) 
	    {   Stt.xx.cbs = 7;
		    Stt.xx.mP = "7";
		}
	    
	    // The same prefix openForm builds, without the move count.
	    Stt.xx.sstr = Stt.xx.sharov + Stt.xx.edi + Stt.xx.kcb + Stt.xx.edi + Stt.xx.rnd1 + " " + Stt.xx.rnd2
	    		+ Stt.xx.edi;
	    
		// wh 2 makes Nul reset the counters and deal a new first round.
		Stt.xx.wh=2;
		
    	// If a board bitmap already exists, a new game is dealt onto it at once; otherwise init
    	// builds it.
    	if( buff!=null )Nul();
		setContentView( hiView );
		hiView.requestFocus();
    }
    
    /**
     * Builds everything only while fin is 0. A finished test keeps its board as it is.
     */
    public void init() 
    {   rando = new Random();
		if( Stt.xx.fin == 0 )
		{  hiView.getHW();
		   
		   buff = Bitmap.createBitmap( Width, Height, Bitmap.Config.ARGB_8888 );

		   boardCanvas   = new Canvas( buff );
		   
		   textPaint = new Paint();
		   
		   ballPaint = new Paint();

		   ballPaint.setStyle( Paint.Style.FILL );
		   textPaint.setStyle( Paint.Style.FILL );
		   textPaint.setColor( Color.rgb( 222, 222, 222 ) );
		   boardCanvas.drawRect( 0, 0, Width, Height, textPaint );
		   
		   Stt.xx.width = Width;
		   Stt.xx.height = Height;
		   
		    // mini is the shorter side; the board of 8 cells must fit inside it.
		    if( Stt.xx.height > Stt.xx.width ) Stt.xx.mini=Stt.xx.width;
				     else Stt.xx.mini=Stt.xx.height;
		    // Shrinks the cell setting so 8 cells of dq×2+1 pixels fit. For mini 480, 999 gives
		    // (999×2+1)×8 = 15992 > 480, so dq = ((480−9)/8−1)/2 = 28, and the board is 8 × 57 =
		    // 456 pixels.
		    if( Stt.xx.dq < 5 || ( Stt.xx.dq * 2 + 1 ) * 8 > Stt.xx.mini )
			{ Stt.xx.dq = ( ( Stt.xx.mini - 9 ) / 8 - 1 ) / 2;
			  
		    	Stt.xx.mE=""+Stt.xx.dq;
		    	mEditE.setText( Stt.xx.mE );
			}
		    // dd is the odd cell pitch; with dq 28 it is 57.
		    Stt.xx.dd = Stt.xx.dq * 2 + 1;
		   		   
		   // xb and yb are the grid's top-left, centring the 8 cells. Width 480 gives xb = 240 −
		   // 228 = 12.
		   Stt.xx.xb = Stt.xx.width / 2 - Stt.xx.dd * 4;
		   Stt.xx.yb = Stt.xx.height / 2 - Stt.xx.dd * 4;
		   
		   // xe = xb+dq+1, and MakeBall draws at xe−dq, so each sprite starts one pixel inside its
		   // grid square, e.g. 41 − 28 = 13.
		   Stt.xx.xe = Stt.xx.xb + Stt.xx.dq + 1;
		   Stt.xx.ye = Stt.xx.yb + Stt.xx.dq + 1;

		   // Sprites are one pixel smaller than the pitch, leaving a one-pixel gap between cells.
		   Stt.xx.Cell = Stt.xx.dd - 1;
		   
		   // wx is the column of the next-ball preview: two cells left of the board in landscape,
		   // the first board column otherwise.
		   if( Stt.xx.mini == Stt.xx.height ) Stt.xx.wx = Stt.xx.xe - Stt.xx.dd * 2;
		   else Stt.xx.wx = Stt.xx.xe;
		   // Ball radius; Cell 56 gives 27, drawn centred at 28 in the sprite.
		   Stt.xx.ra = ( Stt.xx.Cell - 2 ) / 2;

		   // chet is set true here, so the fallbacks below always choose 4 and 2. With Cell 56 the
		   // insets are cl22 52, dv22 2, cl44 48 and dvig 4.
		   Stt.xx.chet = true;
		   Stt.xx.cl22 = Stt.xx.Cell - 4;
		   if( Stt.xx.cl22 < 5 ) { if( Stt.xx.chet )	{ Stt.xx.cl22 = 4; }else { Stt.xx.cl22 = 5; }}
		   Stt.xx.dv22 = ( Stt.xx.Cell - Stt.xx.cl22 ) / 2;
		   
		   Stt.xx.cl44 = Stt.xx.cl22 - 4;
		   if( Stt.xx.cl44 < 3 ) { if( Stt.xx.chet ) { Stt.xx.cl44 = 2; }else { Stt.xx.cl44 = 3; }}
		   Stt.xx.dvig = ( Stt.xx.Cell - Stt.xx.cl44 ) / 2;
		   
		   // Sprite strips of Cell×Cell slices, filled with background grey so the corners around
		   // each ball match an empty cell.
		   Bitmap tempPad = Bitmap.createBitmap( Stt.xx.Cell * 16, Stt.xx.Cell, Bitmap.Config.ARGB_8888 );

		   Bitmap tempPadSmall = Bitmap.createBitmap( Stt.xx.Cell * 8, Stt.xx.Cell, Bitmap.Config.ARGB_8888 );
		   spriteCanvas = new Canvas( tempPad );

		   smallSpriteCanvas = new Canvas( tempPadSmall );

		   spriteCanvas.drawRect( 0, 0, Stt.xx.Cell * 16, Stt.xx.Cell, textPaint );
		   smallSpriteCanvas.drawRect( 0, 0, Stt.xx.Cell * 16, Stt.xx.Cell, textPaint );

		    // Indexed [inv][cr]: inv 0 is a normal ball, 1 a selected ball, 2 a small preview
		    // ball. cr 0..7 is the colour, and 0 is an empty cell.
		    ballBitmapGrid = new Bitmap[3][8];
		    Stt.xx.c1 = new int[8];
		    Stt.xx.c2 = new int[8];

		    canvasGrid =  new Canvas[3][8];
		    glowGradients = new RadialGradient[3][8];
		    glowPaints = new Paint[3][8];
		    for( int i=0; i < 8; i++ )
		    {		ballBitmapGrid[0][i] = Bitmap.createBitmap( tempPad, Stt.xx.Cell * i, 0, Stt.xx.Cell, Stt.xx.Cell );
		            ballBitmapGrid[1][i] = Bitmap.createBitmap( tempPad, Stt.xx.Cell + Stt.xx.Cell * i, 0, Stt.xx.Cell, Stt.xx.Cell );
		            ballBitmapGrid[2][i] = Bitmap.createBitmap( tempPadSmall, Stt.xx.Cell * i, 0, Stt.xx.Cell, Stt.xx.Cell );

					// edge (c1) and center (c2) color of each ball color
					switch( i )
					{	case 0: Stt.xx.c1[i] = Color.rgb( 222, 222, 222 );
	    					Stt.xx.c2[i] = Color.rgb( 222, 222, 222 );
	            			break;
	            		case 1:Stt.xx.c1[i] = Color.rgb( 0, 0, 255 );
    						Stt.xx.c2[i] = Color.rgb( 235, 235, 255 );
	            			break;
	            		case 2: Stt.xx.c1[i] = Color.rgb( 255, 0, 0 );
	    						Stt.xx.c2[i] = Color.rgb( 255, 235, 235 );
	            				break;
						case 3: Stt.xx.c1[i]=Color.rgb( 0, 127, 0 );
	    						Stt.xx.c2[i]=Color.rgb( 0, 255, 0 );
	            				break;
	            		case 4: Stt.xx.c1[i] = Color.rgb( 245, 127, 0 );
	    						Stt.xx.c2[i] = Color.rgb( 245, 255, 127 );
	            				break;
	            		case 5: Stt.xx.c1[i] = Color.rgb( 55, 55, 0 );
	    						Stt.xx.c2[i] = Color.rgb( 155, 225, 0 );
	            				break;
	            		case 6: Stt.xx.c1[i] = Color.rgb( 255, 35, 128 );
	    						Stt.xx.c2[i] = Color.rgb( 255, 205, 255 );
	            				break;
	            		case 7: Stt.xx.c1[i] = Color.rgb( 0, 75, 85 );
	    						Stt.xx.c2[i] = Color.rgb( 0, 175, 255 );
	            				break;
					}
					
					canvasGrid[0][i] = new Canvas( ballBitmapGrid[0][i] );
					canvasGrid[1][i] = new Canvas( ballBitmapGrid[1][i] );
					canvasGrid[2][i] = new Canvas( ballBitmapGrid[2][i] );

					// highlight centers of the normal and the small ball
					float glowCenter      = (float)( Stt.xx.ra + 1.0F - ( Stt.xx.Cell - 2 ) / ( Math.sqrt( 2.0 ) * 4.0 ) );
					float smallGlowCenter = (float)( Stt.xx.ra + 1.0F - ( Stt.xx.Cell - 2 ) / ( Math.sqrt( 2.0 ) * 6.0 ) );

					// CLAMP repeats the edge colour beyond 1.5 × ra, so the rim of the circle
					// keeps the colour c1.
					glowGradients[0][i] = new RadialGradient( 
			    		glowCenter,
				 		glowCenter,
				 		Stt.xx.ra * 1.5F, 
				 		Stt.xx.c2[i], 
				 		Stt.xx.c1[i],
				 		Shader.TileMode.CLAMP );

								 
					glowPaints[0][i] = new Paint( Paint.ANTI_ALIAS_FLAG );
					glowPaints[0][i].setShader( glowGradients[0][i] );
					canvasGrid[0][i].drawCircle( Stt.xx.ra + 1.0F, 
									Stt.xx.ra + 1.0F, 
									Stt.xx.ra,
									glowPaints[0][i]);
					
					glowGradients[2][i] = new RadialGradient( 
				     		smallGlowCenter,
					 		smallGlowCenter,
					 		Stt.xx.ra, 
					 		Stt.xx.c2[i], 
					 		Stt.xx.c1[i],
					 		Shader.TileMode.CLAMP );
					 
					glowPaints[2][i] = new Paint( Paint.ANTI_ALIAS_FLAG );
					glowPaints[2][i].setShader( glowGradients[2][i] );
					// Preview balls use two thirds of the radius but the same sprite size.
					canvasGrid[2][i].drawCircle( Stt.xx.ra + 1.0F, 
					                             Stt.xx.ra + 1.0F, 
					                             Stt.xx.ra * 2.0F / 3.0F,
					                             glowPaints[2][i] );
					 
				    // selected ball: inverted gradient
				    glowGradients[1][i] = new RadialGradient( 
					     glowCenter, 
					 		 glowCenter, 
					 		 Stt.xx.ra * 1.5F,
					 		 Stt.xx.c1[i], 
					 		 Stt.xx.c2[i],
					 		 Shader.TileMode.CLAMP );
				 
				    glowPaints[1][i] = new Paint( Paint.ANTI_ALIAS_FLAG );
				    glowPaints[1][i].setShader( glowGradients[1][i] );
				    canvasGrid[1][i].drawCircle( Stt.xx.ra + 1.0F, 
								    Stt.xx.ra + 1.0F, 
								    Stt.xx.ra,
								    glowPaints[1][i] );
				
	   		}
		   
		    // Paints the whole board bitmap dark blue; only the grid squares are then drawn grey
		    // over it.
		    textPaint.setColor( Color.rgb( 0, 55, 111 ) );
		    boardCanvas.drawRect( 0, 0, Stt.xx.width, Stt.xx.height, textPaint );   
		    
		   //set up text
			Stt.xx.size = 0;
		   // Raises the text size until "9999" is as wide as a cell, then steps back one, so a
		   // four-character score fits inside the status box.
		   do
		   {	textPaint.setTextSize( ++Stt.xx.size );
		   }while( textPaint.measureText( "9999" ) < Stt.xx.dd );    
		   
		   Stt.xx.size = Stt.xx.size - 1;
		   textPaint.setTextSize( Stt.xx.size );
			
		   // Runs with the incoming wh: 3 redraws a saved game, and 2 from getdata1a deals a new
		   // one.
		   Nul();
		   
		   Stt.xx.wh=3;
			
			// Sets x0 and y0 to a point 7 cells past the first cell centre; the next draw sets
			// them again.
			Stt.xx.x0 = Stt.xx.xe + Stt.xx.dd * 7;
			Stt.xx.y0 = Stt.xx.ye + Stt.xx.dd * 7;
		}
    }
    
    @Override
    public boolean onTouchEvent( MotionEvent event )
	{	if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN )
		{	Stt.xx.X = (int)event.getX();
			Stt.xx.Y = (int)event.getY();
		}
		
		// Only an up is handled; handling the down too would reselect a ball just moved there.
		if( event.getAction() == MotionEvent.ACTION_UP ) MsgClientUp();
		
	    // Consumes every event, so nothing else gets the touches.
	    return true;
	}
    
    void MsgClientUp()
	{		int     ii,jj;
	
		    // Integer division truncates toward zero, so a tap up to one cell left of or above the
		    // grid would also give 0; the test below rejects negative offsets first.
		    ii = ( Stt.xx.X - Stt.xx.xb ) / Stt.xx.dd;
		    jj = ( Stt.xx.Y - Stt.xx.yb ) / Stt.xx.dd;

		    // Taps are ignored once rnd passes rnd1, that is after the last round.
		    if( Stt.xx.Y-Stt.xx.yb >= 0 && Stt.xx.X-Stt.xx.xb >= 0 && ii <= 7 && jj <= 7 && Stt.xx.rnd <= Stt.xx.rnd1 )
			    { if( Stt.xx.Cells[ii][jj] != 0 )
			           { if( Stt.xx.FirstClick )
				             {	if( Stt.xx.TempX == ii && Stt.xx.TempY == jj ) return;
					               
					               // redraw the previously selected ball as unselected
					               Stt.xx.x0 = Stt.xx.xe+Stt.xx.TempX*Stt.xx.dd;
					               Stt.xx.y0 = Stt.xx.ye+Stt.xx.TempY*Stt.xx.dd;
					               Stt.xx.cr=Stt.xx.TempZ;
					               Stt.xx.inv=0;
					               MakeBall();
				             }
					        
					        // Clears the reachability marks before FindZero fills them from the
					        // new ball.
					        for( int y=0; y < Stt.xx.hm; y++ )
					             { for( int x=0; x < Stt.xx.hm; x++ )   {	Stt.xx.TmpCells[y][x] = 0; }
					             }
					        Stt.xx.TempX = (char)ii;
					        Stt.xx.TempY = (char)jj;
					        Stt.xx.TempZ=Stt.xx.Cells[ii][jj];
					        Stt.xx.FirstClick=true;
					        Stt.xx.x0 = Stt.xx.xe+Stt.xx.TempX*Stt.xx.dd;
					        Stt.xx.y0 = Stt.xx.ye+Stt.xx.TempY*Stt.xx.dd;
					        Stt.xx.cr = Stt.xx.TempZ;
					        Stt.xx.inv = 1;
					        MakeBall();
					        // Marks with 1 every empty cell the ball can reach by steps up, down,
					        // left and right.
					        FindZero(ii,jj);
			           }else { if( !Stt.xx.FirstClick ) return; }

				       // move the selected ball to a reachable empty cell
				       if( Stt.xx.Cells[ii][jj] == 0 && Stt.xx.FirstClick && Stt.xx.TmpCells[ii][jj] == 1 )
					     {   Stt.xx.x0 = Stt.xx.xb+Stt.xx.TempX*Stt.xx.dd;
					         Stt.xx.y0 = Stt.xx.yb+Stt.xx.TempY*Stt.xx.dd;
					         
					         // Blocks the calling thread for 100 ms before erasing the old cell.
					         try 
					         {	Thread.sleep(100);
					         }catch (InterruptedException e) {e.printStackTrace();}

					         textPaint.setColor( Color.rgb( 222, 222, 222 ) );
					         boardCanvas.drawRect( Stt.xx.x0 + 1, 
					                               Stt.xx.y0 + 1, 
					                               Stt.xx.x0 + Stt.xx.Cell + 1, 
					                               Stt.xx.y0 + Stt.xx.Cell + 1, textPaint );
						         
						         Stt.xx.x0 = Stt.xx.xe+Stt.xx.dd*ii;
						         Stt.xx.y0 = Stt.xx.ye+Stt.xx.dd*jj;
						         Stt.xx.cr=Stt.xx.TempZ;
						         Stt.xx.inv=0;
						         MakeBall();
						         
						         Stt.xx.FirstClick=false;
						        
						         // Cells and the xt/yt slot lists must change together. The target
						         // cell, which was free, takes the old cell's slot among the
						         // occupied ones, and the old cell takes its place in the free
						         // part.
						         Stt.xx.Cells[Stt.xx.TempX][Stt.xx.TempY] = 0;
						         Stt.xx.Cells[ii][jj] = Stt.xx.TempZ;
					           swapSlots( (char)ii, (char)jj, Stt.xx.TempX, Stt.xx.TempY );
						         // DeleteBallLine counts only lines that pass through this cell.
						         Stt.xx.Iu=(char)ii;
						         Stt.xx.Ju=(char)jj;
						         // sha counts moves and is the divisor of the score.
						         Stt.xx.sha++;		        
						         
						        // A line removed this move either ends the round once rnd2
						        // annihilations are reached, or throws the queued balls and draws
						        // a new preview. A move without a line adds no balls.
						        if( DeleteBallLine() )
						        { if( Stt.xx.ann >= Stt.xx.rnd2 ) { Check();}else
						        	  {	RBall1(); LEFT5(); }
						        }
						         
						         viv();
					    }
				   
				   hiView.inval();
				   
				  }
	}
    
 /**
  * Recursive flood fill over empty cells: each newly marked neighbour is searched in turn, and a
  * mark stops it being visited twice. The start cell holds a ball and is never marked. Depth can
  * reach the number of empty cells.
  */
 public void FindZero( int i,int j )
 {
	       if( i>0 ) { if( Stt.xx.Cells[i-1][j]==0 && Stt.xx.TmpCells[i-1][j]==0 )
	    	             { Stt.xx.TmpCells[i-1][j]=1;
	    	               FindZero( i-1,j );
	    	             }
	                 }
	       if( i<Stt.xx.hm-1 ) { if( Stt.xx.Cells[i+1][j]==0 && Stt.xx.TmpCells[i+1][j]==0 )
				                             { Stt.xx.TmpCells[i+1][j]=1;
				                               FindZero( i+1,j );
				                             }
	                                         }
	       if( j>0 ) { if( Stt.xx.Cells[i][j-1]==0 && Stt.xx.TmpCells[i][j-1]==0 )
				                             { Stt.xx.TmpCells[i][j-1]=1;
				                               FindZero( i,j-1 );
				                             }
	                                         }
	       if( j<Stt.xx.hm-1 ) { if( Stt.xx.Cells[i][j+1]==0 && Stt.xx.TmpCells[i][j+1]==0 )
				                             { Stt.xx.TmpCells[i][j+1]=1;
				                               FindZero( i,j+1 );
				                             }
	                                         }
 }
 
 /**
  * Advances the round count. After the last round it sets fin and wh 4 and saves, and
  * MsgClientUp's following viv shows the result. Otherwise it clears the board and deals a new
  * round.
  */
 public void Check() 
 {	Stt.xx.rnd++;
	Stt.xx.kballs=Stt.xx.hm*Stt.xx.hm;
	
	Stt.xx.na=0;
	if( Stt.xx.rnd > Stt.xx.rnd1) 
	 {   Stt.xx.fin=1;
		 Stt.xx.wh=4;
		  savep();    
	 }
	 else { LEFT5(); viv(); InitR();
				NewRound();
	 }
 }

 /**
  * With wh 3 it redraws a game from Cells and the preview from n5, where the first kk entries are
  * 0-based colours drawn as colour+1. Otherwise it resets the test counters and starts round 1.
  */
 public void Nul() 
     { int     ii;
     
       if( Stt.xx.wh==3 )
       { textPaint.setColor( Color.rgb( 222, 222, 222 ) );
         for( int i=0; i < Stt.xx.hm; i++ )
         {  for( int j=0; j < Stt.xx.hm; j++ )
	        { char c = Stt.xx.Cells[i][j];

	          Stt.xx.x0 = Stt.xx.xe + i * Stt.xx.dd;
	          Stt.xx.y0 = Stt.xx.ye + j * Stt.xx.dd;
	          Stt.xx.inv = 0;
	          Stt.xx.cr = c;

	          MakeBall();
	        }
         }

         viv();

         Stt.xx.inv = 2;
         // Preview placement: in landscape a column at wx, rows 3 to 7; in portrait a row two
         // cells above the board, filled from column 4 down to 0.
         if( Stt.xx.mini == Stt.xx.height ) Stt.xx.x0 = (int) Stt.xx.wx;
         else Stt.xx.y0 = Stt.xx.ye - Stt.xx.dd * 2;

         for( int i=0; i < 5; i++ )
		     { 
			   if( Stt.xx.mini == Stt.xx.height ) Stt.xx.y0 = Stt.xx.ye + ( i + 3 ) * Stt.xx.dd;
			   else Stt.xx.x0 = Stt.xx.xe + ( 4 - i ) * Stt.xx.dd;

			   if( i < Stt.xx.kk )
			   {	ii = Stt.xx.n5[i];
			        Stt.xx.cr = ii + 1;
			   }else { Stt.xx.cr = 0; }
		     
		       MakeBall();
		       
		     }
       }else {
         Stt.xx.rnd = 1; Stt.xx.ann = 0;
         Stt.xx.sha = 0; Stt.xx.Dollar = 0; Stt.xx.na = 0;
         Stt.xx.fin = 0;

         InitR();

         NewRound();
       }
     }
 
 /**
  * Erases every cell on screen and in Cells; kballs and ann restart for the new round.
  */
 public void InitR()
 { textPaint.setColor( Color.rgb( 222, 222, 222 ) );

   for( int i=0; i < Stt.xx.hm; i++ ) {
     for( int j=0; j < Stt.xx.hm; j++ )
	 { Stt.xx.x0 = Stt.xx.xe + i * Stt.xx.dd;
	   Stt.xx.y0 = Stt.xx.ye + j * Stt.xx.dd;

	   Stt.xx.cr=0;
	   Stt.xx.inv=0;
	   MakeBall();
	   Stt.xx.Cells[i][j] = 0;
	 }
   }
      Stt.xx.kballs=0;

      Stt.xx.ann = 0;

      hiView.inval();                // Force repaint
 }

 /**
  * range must be at least 1, e.g. las+1 with at least one free slot, or kcb.
  */
 int randRange( int range )
 { int     r;

   r = rando.nextInt( range );
   if( r < 0 ) r += range;
   return r;
 }

 public void NewRound() 
 { viv();

   // list of all cells, picked from at random
   Stt.xx.las=0;
   // Fills xt/yt with every cell. Slots 0..las hold the free cells and the slots after las the
   // occupied ones. RBall, RBall1, swapSlots and DeleteBallLine all keep this split.
   for( int i=0; i < Stt.xx.hm; i++ )
    { for( int j=0; j < Stt.xx.hm; j++ )
        { Stt.xx.xt[Stt.xx.las] = (char)i;
          Stt.xx.yt[Stt.xx.las] = (char)j;
          Stt.xx.las++;
        }
    }
   
   // las is the index of the last free slot; after filling n cells it is n−1.
   Stt.xx.las--;

   // Deals random balls until the round starts with sharov of them on the board.
   while( Stt.xx.kballs < Stt.xx.sharov )
   {	RBall();
   }
   
   LEFT5();
   Stt.xx.FirstClick=false;
 }
 
 /**
  * Picks a random free slot, swaps it to position las and shrinks the free part by one. For
  * example las 63 and i 10: slot 10 takes slot 63's cell, slot 63 takes the chosen cell and las
  * becomes 62. The new ball's colour is 1..kcb.
  */
 public void RBall() 
 { int     i, ii, jj;

	   i = randRange( Stt.xx.las + 1 );
       ii = Stt.xx.xt[i];
       jj = Stt.xx.yt[i];
       if( i != Stt.xx.las )
       { Stt.xx.xt[i] = Stt.xx.xt[Stt.xx.las]; 
       	 Stt.xx.yt[i] = Stt.xx.yt[Stt.xx.las];
       	 Stt.xx.xt[Stt.xx.las] = (char)ii;
       	 Stt.xx.yt[Stt.xx.las] = (char)jj;
       }
       Stt.xx.las--;

       i = randRange( Stt.xx.kcb );

       Stt.xx.Cells[ii][jj] = (char)( i + 1 );

       Stt.xx.kballs++;

       Stt.xx.x0 = Stt.xx.xe+ii*Stt.xx.dd;
       Stt.xx.y0 = Stt.xx.ye+jj*Stt.xx.dd;
       Stt.xx.inv=0;
       Stt.xx.cr=i+1;
       MakeBall();
 }
 
 /**
  * Checks each occupied cell as the start of a five-cell window in four directions and counts only
  * windows that contain the last moved cell. A horizontal run of 6 from column 2 to 7 with Iu 4
  * counts windows at 2 and 3, so kolh is 2 and phi is 2. One direction is then chosen at random
  * and one of its windows removed, always exactly five balls.
  */
 public boolean DeleteBallLine()
 { int     i, ii, jj, j, k, n, iii, jjj, tt;

   Stt.xx.rez=false;
   Stt.xx.kolv=Stt.xx.kolh=Stt.xx.kolb=Stt.xx.kola=Stt.xx.kol=0;
   Stt.xx.tip=' ';
   for( i=0; i < Stt.xx.hm; i++ )
     { for( j=0; j < Stt.xx.hm; j++ )
         { char c = Stt.xx.Cells[i][j];

           if( c != 0 )  // occupied cell
	         {
	            // horizontal line
	            if( i + 4 < Stt.xx.hm && c == Stt.xx.Cells[i + 1][j] && c == Stt.xx.Cells[i + 2][j]
	                && c == Stt.xx.Cells[i + 3][j] && c == Stt.xx.Cells[i + 4][j]
	                && Stt.xx.Iu >= i && Stt.xx.Iu <= i + 4 && Stt.xx.Ju == j )
	            { Stt.xx.tip = '-';
	              countWindow( (char)i, (char)j );    // line found
	            }
		    // vertical line
		        if( j + 4 < Stt.xx.hm && c == Stt.xx.Cells[i][j + 1] && c == Stt.xx.Cells[i][j + 2]
		            && c == Stt.xx.Cells[i][j + 3] && c == Stt.xx.Cells[i][j + 4]
		            && Stt.xx.Ju >= j && Stt.xx.Ju <= j + 4 && Stt.xx.Iu == i )
		        { Stt.xx.tip = '|';
		          countWindow( (char)i, (char)j );    // line found
		        }
		    // diagonal line   \
		        if( i + 4 < Stt.xx.hm && j + 4 < Stt.xx.hm && c == Stt.xx.Cells[i + 1][j + 1]
		            && c == Stt.xx.Cells[i + 2][j + 2] && c == Stt.xx.Cells[i + 3][j + 3] && c == Stt.xx.Cells[i + 4][j + 4]
		            && Stt.xx.Iu - i == Stt.xx.Ju - j && Stt.xx.Iu - i >= 0 && Stt.xx.Iu - i <= 4 )
		        { Stt.xx.tip = '\\';
		          countWindow( (char)i, (char)j );    // line found
		        }
		    // diagonal line   /
		        if( i + 4 < Stt.xx.hm && j > 3 && c == Stt.xx.Cells[i + 1][j - 1]
		            && c == Stt.xx.Cells[i + 2][j - 2] && c == Stt.xx.Cells[i + 3][j - 3] && c == Stt.xx.Cells[i + 4][j - 4]
		            && Stt.xx.Iu - i == j - Stt.xx.Ju && Stt.xx.Iu - i >= 0 && Stt.xx.Iu - i <= 4 )
		        { Stt.xx.tip = '/';
		          countWindow( (char)i, (char)j );    // line found
		        }
	  
	          }
       } //y
     } //x

   // i becomes the number of directions with at least one window.
   i=0;
   if( Stt.xx.kolh > 0 ) i++;
   if( Stt.xx.kolv > 0 ) i++;
   if( Stt.xx.kola > 0 ) i++;
   if( Stt.xx.kolb > 0 ) i++;   
   
   if( i > 0 )
   { // pick one of the found line directions at random
   	 k=randRange( i );
   	 n=0;
   	 ii=0;
   	 jj=0;
   	 j=0;
   	 tt=0;
   	 
	 // ++n only runs when that count is above 0, so this picks the (k+1)-th found direction in the
	 // order -, |, \, /. For example with kolh 0, kolv 2, kola 1 and k 1, the vertical check makes
	 // n 1 and the \ check makes n 2, which matches.
	 if( Stt.xx.kolh > 0 && ++n == k + 1 )
	    { ii=Stt.xx.phi;
	 	  jj=Stt.xx.phj;
		  j=Stt.xx.kolh+4;
		  tt=2;
	    }
	 else if( Stt.xx.kolv > 0 && ++n == k + 1 )
	    { ii=Stt.xx.pvi;
	 	  jj=Stt.xx.pvj;
		  j=Stt.xx.kolv+4;
		  tt=1;
	    }
	 else if( Stt.xx.kola > 0 && ++n == k + 1 )
	    { ii=Stt.xx.pai;
	 	  jj=Stt.xx.paj;
		  j=Stt.xx.kola+4;
		  tt=3;
	    }
	 else if( Stt.xx.kolb > 0 && ++n == k + 1 )
	    { ii=Stt.xx.pbi;
	 	  jj=Stt.xx.pbj;
		  j=Stt.xx.kolb+4;
		  tt=4;
	    }

   	  // random start of the five balls to remove within the found run
   	  k=randRange( j-4 );
      for( i=0; i < 5; i++ )
      { iii=ii+i+k;
        jjj=jj+i+k;
        j=jj-i-k;
	    // tt 1 steps j, tt 2 steps i, tt 3 steps both upward, and tt 4 steps i up and j down; the
	    // five cells are marked with mi.
	    if( tt==1 ) Stt.xx.TmpCells[ii][jjj] = Stt.xx.mi;
	    if( tt==2 ) Stt.xx.TmpCells[iii][jj] = Stt.xx.mi;
	    if( tt==3 ) Stt.xx.TmpCells[iii][jjj] = Stt.xx.mi;
	    if( tt==4 ) Stt.xx.TmpCells[iii][j] = Stt.xx.mi;
      }
      
      for( i=0; i < Stt.xx.hm; i++ )
	    { for( j=0; j < Stt.xx.hm; j++ )
		    { if( Stt.xx.TmpCells[i][j] == Stt.xx.mi )
		        { Stt.xx.x0 = Stt.xx.xe + i * Stt.xx.dd;
		          Stt.xx.y0 = Stt.xx.ye + j * Stt.xx.dd;
		         
		          textPaint.setColor( Color.rgb( 222, 222, 222 ) );
		          // Offset by dq to match MakeBall's top-left, so the rectangle covers the removed
		          // sprite.
		          boardCanvas.drawRect( Stt.xx.x0 - Stt.xx.dq, 
						                          Stt.xx.y0 - Stt.xx.dq, 
						                          Stt.xx.x0 + Stt.xx.Cell - Stt.xx.dq, 
						                          Stt.xx.y0 + Stt.xx.Cell - Stt.xx.dq, textPaint );
		          Stt.xx.kballs--;
		          Stt.xx.Cells[i][j] = 0;

	        	  // Grows the free part by one and swaps the freed cell into that new last free
	        	  // slot, keeping free and occupied slots apart.
	        	  Stt.xx.las++;
			
	        	  swapSlots( Stt.xx.xt[Stt.xx.las], 
				        	 Stt.xx.yt[Stt.xx.las], 
				        	 (char)i, 
				        	 (char)j );

		          Stt.xx.TmpCells[i][j] = 0;
		        }
		    }
	    }
      
       // Dollar counts annihilations over the whole test and ann within the round.
       Stt.xx.rez=true;
       Stt.xx.Dollar++;
       Stt.xx.ann++;
     }
   return Stt.xx.rez;
 }
 
 /**
  * Finds each cell by a linear search of the first 64 slots and swaps their slots; both cells must
  * be listed there.
  */
 public void swapSlots( char x1,char y1, char x2, char y2 )
  { int e, f;
	    for( e=0; e < 64 && ( Stt.xx.xt[e] != x1 || Stt.xx.yt[e] != y1 ); e++ ) ;
	    for( f=0; f < 64 && ( Stt.xx.xt[f] != x2 || Stt.xx.yt[f] != y2 ); f++ ) ;
	  Stt.xx.xt[e] = x2;
	  Stt.xx.yt[e] = y2;
	  Stt.xx.xt[f] = x1;
	  Stt.xx.yt[f] = y1;
  } 
 
  /**
   * Tallies windows per direction and keeps only the first window's start, which DeleteBallLine
   * steps from.
   */
  public void countWindow( char ii, char jj )
         { switch( Stt.xx.tip )
           {
             case '-': Stt.xx.kolh++;
                  if( Stt.xx.kolh == 1 ) { Stt.xx.phi = ii; Stt.xx.phj = jj; }
                  break;
             case '|': Stt.xx.kolv++;
                  if( Stt.xx.kolv == 1 ) { Stt.xx.pvi = ii; Stt.xx.pvj = jj; }
                  break;
             case '\\': Stt.xx.kola++;
                  if( Stt.xx.kola == 1 ) { Stt.xx.pai = ii; Stt.xx.paj = jj; }
                  break;
             case '/': Stt.xx.kolb++;
                  if( Stt.xx.kolb == 1 ) { Stt.xx.pbi = ii; Stt.xx.pbj = jj; }
                  break;
           }
         }
 
 /**
  * Takes free slots at random as RBall does and gives each empty cell the next queued colour
  * n5[t]+1. It repeats until bb balls are placed, or runs once when edin is false.
  */
 public void RBall1() { int     i,t,ii, jj;

	       t = 0; i = 0;
	       do {
			   i = randRange( Stt.xx.las + 1 );
		       ii = Stt.xx.xt[i];
		       jj = Stt.xx.yt[i];
		       if( i != Stt.xx.las )
		       { Stt.xx.xt[i] = Stt.xx.xt[Stt.xx.las]; 
		       	 Stt.xx.yt[i] = Stt.xx.yt[Stt.xx.las];
		       	 Stt.xx.xt[Stt.xx.las] = (char)ii;
		       	 Stt.xx.yt[Stt.xx.las] = (char)jj;
		       }
		       Stt.xx.las--;
		       if( Stt.xx.Cells[ii][jj] == 0 )
		         {  Stt.xx.Cells[ii][jj] = (char)( Stt.xx.n5[t] + 1 );

		  		     Stt.xx.kballs++; t++;

			  		  Stt.xx.x0 = Stt.xx.xe + ii*Stt.xx.dd;
			  		  Stt.xx.y0 = Stt.xx.ye + jj*Stt.xx.dd;
			  		  Stt.xx.cr=Stt.xx.n5[t-1]+1;
			          Stt.xx.inv=0;
			          MakeBall();
		         }
	       }while( t != Stt.xx.bb && Stt.xx.edin );
 }
 
 /**
  * kk is the number of free cells, capped at 5, so with 3 free cells only 3 colours are drawn and
  * preview places 3 and 4 show grey. Each queued colour is stored 0-based in n5 and drawn small
  * (inv 2).
  */
 public void LEFT5() 
  { int     i, ii;

  Stt.xx.kk=Stt.xx.hm*Stt.xx.hm-Stt.xx.kballs;
  if( Stt.xx.kk > 5 ) Stt.xx.kk=5;
  
  Stt.xx.inv=2;
  if( Stt.xx.mini == Stt.xx.height ) Stt.xx.x0 = (int) Stt.xx.wx;
  else Stt.xx.y0 = Stt.xx.ye - Stt.xx.dd * 2;

  for( i=0; i < 5; i++ )
  { 
    if( Stt.xx.mini == Stt.xx.height ) Stt.xx.y0 = Stt.xx.ye + ( i + 3 ) * Stt.xx.dd;
    else Stt.xx.x0 = Stt.xx.xe + ( 4 - i ) * Stt.xx.dd;

    if( i < Stt.xx.kk )
    { 
	  ii = randRange( Stt.xx.kcb );
      Stt.xx.n5[i] = ii;
      Stt.xx.cr = ii + 1;
    }else { Stt.xx.cr=0; }
  
    MakeBall();
    
  }
}
  
 /**
  * Draws sprite [inv][cr] with its top-left at (x0−dq, y0−dq), so callers set x0 and y0 from xe
  * and ye, one pixel inside the grid square, and set inv and cr before calling.
  */
 public void MakeBall() { boardCanvas.drawBitmap( ballBitmapGrid[Stt.xx.inv][Stt.xx.cr],
		                                          Stt.xx.x0 - ( Stt.xx.dq ), 
		                                          Stt.xx.y0 - ( Stt.xx.dq ), null );
                          hiView.inval();
                        }
 
 /**
  * Redraws the status box and the score. cbs is a bit set: 4 is the test bar, 2 the score text, 1
  * the round bar. The lists below test those bits for values 0..7.
  */
 public void viv()
 { boolean showTestBar;
 	boolean showScore;
 	boolean showRoundBar;
   float x1,x2,y1,y2;
   
   showTestBar = false;
   showScore = false;
   showRoundBar = false;
   if( Stt.xx.cbs == 4 ||
	   Stt.xx.cbs == 5 ||
	   Stt.xx.cbs == 6 ||
	   Stt.xx.cbs == 7 ) { showTestBar=true; 
	}
   
   if( Stt.xx.cbs == 2 ||
	   Stt.xx.cbs == 3 ||
	   Stt.xx.cbs == 6 ||
	   Stt.xx.cbs == 7 ) showScore=true;
   
   if( Stt.xx.cbs == 1 ||
	   Stt.xx.cbs == 3 ||
	   Stt.xx.cbs == 5 ||
	   Stt.xx.cbs == 7 ) showRoundBar=true;
   
   // In landscape the status box sits one cell below the top of the preview column; in portrait it
   // sits above the board at column 5, in the preview's row.
   if( Stt.xx.mini == Stt.xx.height )
   { x1 = (int)( Stt.xx.wx - ( Stt.xx.dq ) );
     x2 = x1 + Stt.xx.dd;
     y1 = Stt.xx.ye + Stt.xx.dd;
     y2 = Stt.xx.ye + Stt.xx.dd * 2;
   }else
   { x1 = Stt.xx.xe + Stt.xx.dd * 5;
	 x2 = x1 + Stt.xx.dd;
	 y1 = Stt.xx.ye - Stt.xx.dd * 2 - Stt.xx.dq;
	 y2 = Stt.xx.ye - Stt.xx.dd - Stt.xx.dq;
   }

   textPaint.setColor( Color.rgb( 0, 55, 111 ) );
   textPaint.setAntiAlias( false );
   boardCanvas.drawRect( x1, y1, x2, y2, textPaint );
   
   hiView.inval();
   
 if( Stt.xx.sha != 0 )
 {   // result per mille, rounded to nearest
     // Rounds the per-mille score 1000×Dollar/sha to the nearest whole number by comparing the
     // remainder with the distance to the next multiple. Dollar 2 and sha 3 give 666 remainder 2,
     // against 3×667 − 2000 = 1, so 667. Dollar 7 and sha 30 give 233, remainder 10 against 20, so
     // it stays 233.
     long l = ( Stt.xx.Dollar * 1000 ) / Stt.xx.sha;
     long l1 = ( Stt.xx.Dollar * 1000 ) - ( Stt.xx.sha ) * l;
     if( l1 >= Stt.xx.sha * (l+1)-Stt.xx.Dollar*1000 ) ++l;
     
     String s = "";
     if( Stt.xx.fin == 1 )
     { if( Stt.xx.kcb == 7 && Stt.xx.sharov == 42 && Stt.xx.rnd1 > 4 && Stt.xx.rnd2 == 12 )
       {	double   d = Stt.xx.Dollar;
			double   x = ( 1000 * d ) / Stt.xx.sha;
			d = 0.00012048373 * x * x + 48.984 + 0.2175556 * x;                        
		         
		    long   l2 = (long)d;
		    double y = d - l2;
		    
		    // Rounds half up, so 106.31 stays 106.
		    if( !( y < 1 + l2 - d ) ) l2++;
		    
		    s = "(~IQ=" + l2 + ")";
       }


       // This is the alert from onResume; its Yes opens the upload form.
       alert.setTitle( "Your result = " + l + s );
       alert.show();
     }else 
     {String s1 = "";
      
       // Pads scores below 1000 with a leading space, e.g. 233 becomes " 233", so the text keeps
       // four characters.
       if( l < 1000 ) s1 = " ";
       s1 = s1 + l ;
       hiView.inval();
     
     if( Stt.xx.cbs > 0 )
     { textPaint.setColor( Color.rgb( 0, 111, 135 ) );
       boardCanvas.drawRect( x1, y1, x2, y2, textPaint );

       // Bar lengths are fractions of one cell: ann 6 of rnd2 12 with dd 57 gives 28 pixels; tto
       // does the same for rounds.
       Stt.xx.tra = ( Stt.xx.ann * Stt.xx.dd ) / Stt.xx.rnd2;
       Stt.xx.tto = ( Stt.xx.rnd * Stt.xx.dd ) / Stt.xx.rnd1;
       textPaint.setColor( Color.rgb( 0, 255, 0 ) );
       
       // The round bar turns yellow two annihilations before the round ends and pink one before.
       if( Stt.xx.ann == Stt.xx.rnd2-2 )
        {  textPaint.setColor( Color.rgb( 255, 255, 0 ) );
        }else if( Stt.xx.ann == Stt.xx.rnd2-1 )
        { textPaint.setColor( Color.rgb( 255, 127, 127 ) );
		}

       // The test bar runs along the top edge of the box and the round bar along its bottom edge.
       if( showTestBar ) boardCanvas.drawLine( x1, y1, Stt.xx.tto + x1, y1, textPaint );
       if( showRoundBar ) boardCanvas.drawLine( x1, y2 - 1, Stt.xx.tra + x1, y2 - 1, textPaint );
       
       if( showScore )
       { Rect  rects = new Rect();
       
         textPaint.setAntiAlias( true );
         textPaint.setTextSize( Stt.xx.size );
         textPaint.getTextBounds( s1, 0, s1.length(), rects );
         // rects.top is negative, so the text baseline is lifted by the text's height above y1+dd.
         boardCanvas.drawText( s1, x1, y1 + Stt.xx.dd + rects.top, textPaint );
       }

       hiView.inval();
     }
     }
  }
 }      
 
 }
