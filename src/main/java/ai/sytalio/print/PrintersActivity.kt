package ai.sytalio.print

import androidx.appcompat.app.AppCompatActivity

class PrintersActivity : AppCompatActivity()
