/*
 * Shows the PDF at the Concordian singleton's activityModel.pdfFileUrl inside a WebView, through a
 * web document viewer. It also offers a button to open the raw link in another app, and a confirm
 * button that moves on to CheckOptionActivity. Confirm forwards a fixed set of extras from this
 * activity's own intent. When that screen returns RESULT_OK with request code 1, the result is
 * passed back unchanged and this screen closes. The viewOnly extra hides the confirm button, and a
 * storage permission answer reloads the file whether or not it was granted.
 */
package com.briralix.chris.concordian;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PDFConfirmActivity extends AppCompatActivity {

    /**
     * Continues to CheckOptionActivity; hidden when viewOnly is true.
     */
    Button confirmTextView;
    Button openPdfButton;
    TextView titleTextView;
    ImageView backImageView;
    ProgressDialog mProgressDialog;
    WebView webView;
    ProgressBar progressBar;

    /**
     * Log tag built from the class's toString, which includes the "class " prefix before the full
     * name.
     */
    String TAG= PDFConfirmActivity.class.toString();
    /**
     * Stays false unless the launching intent carries the "viewOnly" extra.
     */
    Boolean viewOnly=false;

    /**
     * True only when write-external-storage permission is currently granted.
     */
    private boolean checkPermissionGranted() {
        if (ActivityCompat.checkSelfPermission(PDFConfirmActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Request code 0; the answer arrives in onRequestPermissionsResult.
     */
    private void requestWriteFilePermission() {
        ActivityCompat.requestPermissions(PDFConfirmActivity.this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant only adds a log line and a toast; a denial, or an empty result array from a
        // cancelled request, still reloads the file.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted successfully");

            Toast.makeText(this, "Permission granted successfully",
                    Toast.LENGTH_LONG).show();
            loadFile();
        } else {
            loadFile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfconfirm);

        titleTextView=(TextView)findViewById(R.id.titleTextView);
        backImageView=(ImageView)findViewById(R.id.backImageView);
        confirmTextView=(Button)findViewById(R.id.confirmTextView);
        openPdfButton=(Button)findViewById(R.id.openPdfButton);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Please wait while we load the page");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        openPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link of the chain is checked, so a missing singleton, model or URL gives a
                // toast instead of a crash.
                if(Concordian.getInstance()==null || Concordian.getInstance().activityModel == null || Concordian.getInstance().activityModel.pdfFileUrl == null)
                {
                    Toast.makeText(PDFConfirmActivity.this, "PDF link not available", Toast.LENGTH_SHORT).show();
                    return;
                }
                String fileUrl=Concordian.getInstance().activityModel.pdfFileUrl;
                // Hands the raw URL to any app that handles ACTION_VIEW; if none can,
                // startActivity throws and the toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileUrl));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(PDFConfirmActivity.this, "Cannot open PDF link", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // loadFile does not depend on the title or viewOnly, so running it before they are read is
        // harmless.
        loadFile();

        titleTextView.setText(getIntent().getStringExtra("title"));

        // The hasExtra check keeps the false default when the extra is absent.
        if(getIntent().hasExtra("viewOnly")){
            viewOnly=getIntent().getBooleanExtra("viewOnly", false);
        }

        confirmTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Extras are forwarded unchanged: absent strings arrive as null, and absent
                // booleans default to false.
                Intent intent=new Intent(PDFConfirmActivity.this, CheckOptionActivity.class);
                intent.putExtra("key", getIntent().getStringExtra("key"));
                intent.putExtra("type", getIntent().getStringExtra("type"));
                intent.putExtra("title", getIntent().getStringExtra("title"));
                intent.putExtra("studentId", getIntent().getStringExtra("studentId"));
                intent.putExtra("module", getIntent().getStringExtra("module"));
                intent.putExtra("semesterKey", getIntent().getStringExtra("semesterKey"));
                intent.putExtra("isAdmin", getIntent().getBooleanExtra("isAdmin", false));
                intent.putExtra("translator", getIntent().getBooleanExtra("translator", false));
                intent.putExtra("teacherId",getIntent().getStringExtra("teacherId"));
                intent.putExtra("subject", getIntent().getStringExtra("subject"));
                intent.putExtra("studentKey", getIntent().getStringExtra("studentKey"));
                intent.putExtra("activityTimeKey", getIntent().getStringExtra("activityTimeKey"));

                // Request code 1 is the only code that onActivityResult acts on.
                startActivityForResult(intent, 1);

            }
        });
        if(viewOnly){
            confirmTextView.setVisibility(View.GONE);
        }

        // The open button is visible only for a non-null, non-empty URL; every other case hides
        // it.
        if(Concordian.getInstance()!=null && Concordian.getInstance().activityModel !=null && Concordian.getInstance().activityModel.pdfFileUrl!=null){
            if(Concordian.getInstance().activityModel.pdfFileUrl.isEmpty()){
                openPdfButton.setVisibility(View.GONE);
            }
            else{
                openPdfButton.setVisibility(View.VISIBLE);
            }
        }
        else{
            openPdfButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only success is passed back; a cancel from the next screen leaves this one open.
        if(requestCode==1 && resultCode==RESULT_OK){
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Returns early if the activity is closing or the model is missing; otherwise it sets up the
     * WebView and loads the viewer.
     */
    void loadFile() {
        if(PDFConfirmActivity.this.isFinishing()){
            return;
        }
        if(Concordian.getInstance()==null){
            return;
        }
        if(Concordian.getInstance().activityModel ==null){
            return;
        }
        String fileUrl= Concordian.getInstance().activityModel.pdfFileUrl;
        String googleDocs = "https://docs.google.com/gview?embedded=true&url=";
        // The file address is encoded, so its own query stays inside the url parameter.
        String viewerUrl = googleDocs + Uri.encode(fileUrl);
        // The progress bar stays visible until the viewer page finishes loading.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setJavaScriptEnabled(true);

        // A null URL is never loaded; for an empty one the button and progress bar are hidden so
        // the spinner does not stay forever.
        if(fileUrl!=null && fileUrl.length()>0){
            webView.loadUrl(viewerUrl);
        }
        else{
            openPdfButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
