/*
 * Shows a full-screen ZXing DecoratedBarcodeView, asks for the camera permission if it is missing,
 * and arms a single decode. The camera runs only between onResume and onPause. The first decoded
 * code goes back to the caller as RESULT_OK with its text in the "result" extra, and then the
 * activity finishes.
 */
package com.normezo.mde

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Camera barcode scanner: the first decoded code ends it with RESULT_OK and the text in "result".
 */
class SimpleScannerActivity : AppCompatActivity(), BarcodeCallback {

    private lateinit var mScannerView: DecoratedBarcodeView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = DecoratedBarcodeView(this)
        setContentView(mScannerView)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
        // Armed once here, so barcodeResult fires for the first code only; scanning again needs a
        // new activity.
        mScannerView.decodeSingle(this)
    }

    override fun onResume() {
        super.onResume()
        mScannerView.resume()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.pause()
    }

    override fun barcodeResult(rawResult: BarcodeResult) {
        setResult(Activity.RESULT_OK, Intent().putExtra("result", rawResult.text))
        finish()
    }
}
