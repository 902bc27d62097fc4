// Stand-in for Helper_val of the maker's NFC/BLE library, which no registry serves: it keeps one
// line a record in log.txt, in the app's files folder.
package ins.app.ins_nfc_ble.nfc

import android.content.Context
import java.io.File

object Helper_val {
    fun log(context: Context, sn: String, payload: String, note: String, ble: Boolean) {
        File(context.filesDir, "log.txt").appendText("${System.currentTimeMillis()};$sn;$payload;$note;$ble\n")
    }
}
