/*
 * Builds the library's modal dialogs entirely from code-made views: a book detail sheet, a
 * metadata editor, a collections picker, a global settings panel and a file-share action. Each
 * entry point takes the host Activity and the LibraryDatabase, writes every change straight to the
 * database or to ReaderPrefs as the user taps, and then reports it through a caller callback so
 * the caller can refresh its own screens. showAboutBook is the hub whose action rows open
 * showEditBook, showCollectionsPicker and shareBookFile. The object holds no state; each dialog
 * keeps what it needs, such as the current book snapshot or the current prefs, in local vars
 * captured by its click closures.
 */
package top.drarivan.booklunar.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import top.drarivan.booklunar.core.BookFileProvider
import top.drarivan.booklunar.data.db.LibraryDatabase
import top.drarivan.booklunar.data.engine.NativeBookBridge
import top.drarivan.booklunar.data.updater.DrarivanBookUpdater
import top.drarivan.booklunar.domain.model.BookItem
import top.drarivan.booklunar.domain.model.ReaderFontFamily
import top.drarivan.booklunar.domain.model.ReaderPrefs
import top.drarivan.booklunar.domain.model.ReaderTheme
import top.drarivan.booklunar.ui.BookUi.dp
import top.drarivan.booklunar.ui.BookUi.getCoverBitmap
import top.drarivan.booklunar.ui.BookUi.rippleRect
import top.drarivan.booklunar.ui.BookUi.roundedBg

/**
 * Every call builds a fresh view tree, so two open dialogs never share widgets or state.
 */
object BookDialogsView {

    // ----- Ficha de libro -----------------------------------------------------
    fun showAboutBook(activity: Activity, db: LibraryDatabase, initialBook: BookItem, dark: Boolean, onRead: (BookItem) -> Unit, onLibraryChanged: () -> Unit) {
        // Re-reads the book so the flags and metadata shown match what is stored, falling back to
        // the passed item when the id is not found; it is a var because each chip toggle replaces
        // it with a newly loaded copy.
        var book = db.getBookById(initialBook.id) ?: initialBook
        // The palette is picked once from the dark flag and baked into every child view, so a
        // theme change only shows after the dialog is opened again.
        val bg = if (dark) 0xFF262626.toInt() else 0xFFFFFFFF.toInt()
        val ink = if (dark) 0xFFE6E6E6.toInt() else 0xDE000000.toInt()
        val muted = if (dark) 0xFF9E9E9E.toInt() else 0x8A000000.toInt()
        val accent = if (dark) 0xFF3CCCE5.toInt() else 0xFF0061C1.toInt()

        // Capturamos la ventana en una variable tardía para que los listeners de click
        // puedan cerrarla.
        lateinit var window: AlertDialog

        // A ScrollView takes a single child, so everything goes into content; scrolling keeps the
        // action rows reachable when a long title or many rows overflow the screen.
        val root = ScrollView(activity).apply { setBackgroundColor(bg) }
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(activity, 18f), dp(activity, 18f), dp(activity, 18f), dp(activity, 18f)) }
        root.addView(content)

        val head = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP }
        val cover = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(getCoverBitmap(book))
            background = roundedBg(0xFF1F2B33.toInt(), 6f, activity)
            // clipToOutline makes the bitmap follow the outline of the rounded background, so the
            // cover's corners are cut to the 6f radius.
            clipToOutline = true
        }
        // The cover gets a fixed 88 by 126 dp box, and CENTER_CROP fills it whatever the bitmap's
        // aspect ratio.
        head.addView(cover, LinearLayout.LayoutParams(dp(activity, 88f), dp(activity, 126f)))

        val info = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(activity, 14f), 0, 0, 0) }
        info.addView(TextView(activity).apply { text = book.title; textSize = 17f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); setTextColor(ink); maxLines = 3; ellipsize = TextUtils.TruncateAt.END })
        // Author and series lines are added only when non-blank, so missing metadata leaves no
        // empty gap.
        if (book.author.isNotBlank()) info.addView(TextView(activity).apply { text = book.author; textSize = 13.5f; setTextColor(accent); setPadding(0, dp(activity, 4f), 0, 0) })
        if (book.series.isNotBlank()) info.addView(TextView(activity).apply { text = "Serie: ${book.series}"; textSize = 12.5f; setTextColor(muted); setPadding(0, dp(activity, 2f), 0, 0) })
        info.addView(TextView(activity).apply { text = "${book.format}  •  ${book.formattedSize()}  •  ${book.pageCount} pág.  •  ${book.progressPercent()}%"; textSize = 12f; setTextColor(muted); setPadding(0, dp(activity, 6f), 0, 0) })
        // Above 1% progress the button offers to continue with the percentage, so progress 0.005f
        // still reads LEER AHORA. The click reads window, which is assigned at creation below
        // before show(), so the lateinit is always set by the time a tap arrives. onRead gets the
        // latest snapshot, which may already have been refreshed by chip toggles.
        info.addView(TextView(activity).apply { text = if (book.progress > 0.01f) "SEGUIR LEYENDO (${book.progressPercent()}%)" else "LEER AHORA"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER; setPadding(dp(activity, 14f), dp(activity, 9f), dp(activity, 14f), dp(activity, 9f)); background = rippleRect(activity, accent, 8f, 0x33FFFFFF); setOnClickListener { window.dismiss(); onRead(book) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(activity, 10f) })
        // Width 0 with weight 1 lets the info column take all the row width left beside the cover.
        head.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        content.addView(head)

        val flagsRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(activity, 14f), 0, dp(activity, 10f)) }
        // The chips are plain TextViews that cannot update themselves, so after every toggle the
        // whole row is cleared and rebuilt from the reloaded book.
        fun rebuildFlags() {
            flagsRow.removeAllViews()
            // Order matters in the chip callback: write the flag, reload the book, rebuild, then
            // notify. Rebuilding before the reload would show the old state. rebuildFlags calls
            // itself only from a click, so it never recurses while building.
            val mk = { label: String, active: Boolean, toggle: () -> Unit ->
                flagsRow.addView(statusChip(activity, ink, accent, dark, label, active) { toggle(); book = db.getBookById(book.id) ?: book; rebuildFlags(); onLibraryChanged() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(activity, 6f) })
            }
            // The closure reads the captured var at click time, so it always inverts the flag of
            // the latest reload; for example, favorite false becomes true and then false again on
            // a second tap.
            mk("★ Favorito", book.isFavorite) { db.updateBookFlags(book.id, favorite = !book.isFavorite) }
            mk("Para Leer", book.isToRead) { db.updateBookFlags(book.id, toRead = !book.isToRead) }
            // The last chip repeats mk's steps but is added without marginEnd, so the row ends
            // flush with the content edge.
            flagsRow.addView(statusChip(activity, ink, accent, dark, "✓ Leído", book.isHaveRead) { db.updateBookFlags(book.id, haveRead = !book.isHaveRead); book = db.getBookById(book.id) ?: book; rebuildFlags(); onLibraryChanged() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        rebuildFlags(); content.addView(flagsRow)

        // Appends one tappable row, icon and label, to content; danger tints both red.
        fun item(icon: String, label: String, danger: Boolean = false, action: () -> Unit) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(activity, 4f), dp(activity, 12f), dp(activity, 4f), dp(activity, 12f)); background = rippleRect(activity, 0, 8f); setOnClickListener { action() } }
            val tint = if (danger) 0xFFE53935.toInt() else muted
            row.addView(ImageView(activity).apply { setImageDrawable(BookUi.icon(activity, icon, tint)) }, LinearLayout.LayoutParams(dp(activity, 22f), dp(activity, 22f)).apply { marginEnd = dp(activity, 14f) })
            row.addView(TextView(activity).apply { text = label; textSize = 14.5f; setTextColor(if (danger) 0xFFE53935.toInt() else ink) })
            content.addView(row)
        }
        // The picker opens on top without closing this sheet and reports through onLibraryChanged;
        // the chips here are not reloaded by it.
        item("ic_collection", "Agregar a colecciones...") { showCollectionsPicker(activity, db, book.id, dark, onLibraryChanged) }
        // The sheet closes first because the editor only gets the current snapshot and saving does
        // not reopen or refresh this sheet.
        item("ic_edit", "Editar título, autor o serie") { window.dismiss(); showEditBook(activity, db, book, onLibraryChanged) }
        item("ic_share", "Compartir archivo del libro") { shareBookFile(activity, book) }
        // The trash branch is chosen once from isInTrash at build time, so the options never
        // switch while the sheet stays open.
        if (book.isInTrash) {
            // Each trash action notifies the caller and then closes the sheet, since its rows
            // would otherwise describe the old state.
            item("ic_restore", "Restaurar de la Papelera") { db.updateBookFlags(book.id, inTrash = false); onLibraryChanged(); window.dismiss() }
            item("ic_trash", "Eliminar definitivamente de BookLunar", danger = true) { db.deleteBookPermanently(book.id); onLibraryChanged(); window.dismiss() }
        } else {
            item("ic_trash", "Mover a la Papelera", danger = true) { db.updateBookFlags(book.id, inTrash = true); onLibraryChanged(); window.dismiss() }
        }

        // Bookmark and quote counts are read once when the sheet opens.
        val quotesCount = db.getQuotes(book.id).size
        val bmCount = db.getBookmarks(book.id).size
        content.addView(TextView(activity).apply { text = "Señaladores: $bmCount  •  Citas: $quotesCount\nArchivo: ${book.path}"; textSize = 11.5f; setTextColor(muted); setPadding(0, dp(activity, 12f), 0, 0) })

        // A negative button with a null listener simply closes the dialog. Assigning window here
        // is what makes it usable by the click closures built earlier.
        window = AlertDialog.Builder(activity).setView(root).setNegativeButton("Cerrar", null).create()
        window.show()
    }

    /**
     * An active chip is filled with the accent and shows bold white text; an inactive one gets a
     * neutral grey that depends on dark. The 18f radius gives the pill shape.
     */
    private fun statusChip(activity: Activity, ink: Int, accent: Int, dark: Boolean, label: String, active: Boolean, onClick: () -> Unit): TextView {
        return TextView(activity).apply {
            text = label; textSize = 12f; gravity = Gravity.CENTER
            typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            setTextColor(if (active) 0xFFFFFFFF.toInt() else ink)
            setPadding(dp(activity, 10f), dp(activity, 8f), dp(activity, 10f), dp(activity, 8f))
            background = rippleRect(activity, if (active) accent else if (dark) 0xFF353535.toInt() else 0xFFEEEEEE.toInt(), 18f)
            setOnClickListener { onClick() }
        }
    }

    // ----- Modal de edición de metadatos --------------------------------------
    fun showEditBook(activity: Activity, db: LibraryDatabase, book: BookItem, onSaved: () -> Unit) {
        val pad = dp(activity, 18f)
        // Bottom padding is half the rest because the dialog's button bar follows directly below.
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad / 2) }
        // field adds the label and the input to body in call order and returns the EditText, which
        // is read only when Guardar is pressed.
        val title = field(body, activity, "Título", book.title)
        val author = field(body, activity, "Autor", book.author)
        val serie = field(body, activity, "Serie", book.series)
        val lang = field(body, activity, "Idioma (ej. es, en)", book.language)
        // Cancelar has no listener and discards the edits. Guardar writes all four values exactly
        // as typed, untrimmed and possibly empty, then calls onSaved.
        AlertDialog.Builder(activity).setTitle("Editar documento").setView(body).setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar") { _, _ -> db.updateBookMetadata(book.id, title.text.toString(), author.text.toString(), serie.text.toString(), lang.text.toString()); onSaved() }.show()
    }

    /**
     * Adds a small label and a single-line EditText to parent, pre-filled with value, and returns
     * the input so the caller can read it later.
     */
    private fun field(parent: LinearLayout, activity: Activity, label: String, value: String?): EditText {
        parent.addView(TextView(activity).apply { text = label; textSize = 12f; setPadding(0, dp(activity, 8f), 0, dp(activity, 2f)) })
        return EditText(activity).apply { setText(value); isSingleLine = true
            parent.addView(this) }
    }

    // ----- Modal de colecciones -----------------------------------------------
    fun showCollectionsPicker(activity: Activity, db: LibraryDatabase, bookId: Long, dark: Boolean, onChanged: () -> Unit) {
        val pad = dp(activity, 16f)
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad / 2) }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)

        // Rebuilds the list from the database on every call, so it reflects collections created in
        // this dialog. An empty collection list shows a hint and returns before any checkbox is
        // made.
        fun renderList(thisListLayout: LinearLayout) {
            thisListLayout.removeAllViews()
            val collections = db.getCollections()
            val memberIds = db.getBookCollectionIds(bookId)
            if (collections.isEmpty()) { thisListLayout.addView(TextView(activity).apply { text = "Aún no hay colecciones. Crea una abajo."; textSize = 13f; setPadding(0, dp(activity, 4f), 0, dp(activity, 10f)) }); return }
            // Each checkbox starts from the membership ids and writes membership immediately on
            // change, then notifies the caller. The count in the label is the one read at render
            // time.
            for (coll in collections) thisListLayout.addView(CheckBox(activity).apply { text = "${coll.name} (${coll.bookCount})"; isChecked = memberIds.contains(coll.id); setOnCheckedChangeListener { _, checked -> db.setBookInCollection(bookId, coll.id, checked); onChanged() } })
        }
        renderList(list)

        val createRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(activity, 8f), 0, 0) }
        val nameField = EditText(activity).apply { hint = "Nueva colección..."; isSingleLine = true }
        // The typed name is trimmed and blank input does nothing, so "  Sci-Fi " becomes "Sci-Fi"
        // and "   " is ignored. The book is attached only when createCollection returns a positive
        // id. The field is cleared and the list re-rendered so the new collection shows up
        // checked.
        val newBtn = TextView(activity).apply {
             text = "CREAR"; typeface = Typeface.DEFAULT_BOLD; setTextColor(if (dark) 0xFF3CCCE5.toInt() else 0xFF0061C1.toInt()); setPadding(dp(activity, 10f), dp(activity, 10f), dp(activity, 10f), dp(activity, 10f)); setOnClickListener { val name = nameField.text.toString().trim(); if (name.isNotEmpty()) { val nid = db.createCollection(name); if (nid > 0) db.setBookInCollection(bookId, nid, true); nameField.setText(""); renderList(list); onChanged() } }
        }
        createRow.addView(nameField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        createRow.addView(newBtn)
        body.addView(createRow)
        // Listo only closes the dialog; every change was already saved by the checkboxes and
        // CREAR.
        AlertDialog.Builder(activity).setTitle("Colecciones").setView(body).setPositiveButton("Listo", null).show()
    }

    // ----- Configuraciones Globales -------------------------------------------
    fun showSettingsDialog(activity: Activity, db: LibraryDatabase, currentPrefs: ReaderPrefs, onPrefsUpdated: (ReaderPrefs) -> Unit) {
        // Every control replaces prefs with a copy, saves it and passes it to onPrefsUpdated.
        // Because the closures share this var, changes accumulate: enabling justified text and
        // then picking a theme gives a copy that keeps justifyText.
        var prefs = currentPrefs
        val body = ScrollView(activity)
        val wrap = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(activity, 18f), dp(activity, 12f), dp(activity, 18f), dp(activity, 18f)) }
        body.addView(wrap)


        // One swatch per ReaderTheme, in enum order, drawn with that theme's own page background
        // and text color so it previews the look. The selected one gets a 2.5f highlighted border
        // instead of the plain 1f border.
        fun rebuildThemes(themeRow: LinearLayout) {
            themeRow.removeAllViews()
            ReaderTheme.values().forEach { theme ->
                val sel = prefs.readerTheme == theme
                themeRow.addView(TextView(activity).apply {
                    text = theme.label; textSize = 11f; gravity = Gravity.CENTER; setTextColor(theme.textPrimary)
                    setPadding(dp(activity, 4f), dp(activity, 10f), dp(activity, 4f), dp(activity, 10f))
                    background = roundedBg(theme.pageBg, 8f, activity, if (sel) 0xFF009AC4.toInt() else 0x55888888, if (sel) 2.5f else 1f)
                    // Save comes before the rebuild and the notify, so the stored prefs already
                    // match what the caller receives.
                    setOnClickListener { prefs = prefs.copy(readerTheme = theme); prefs.save(activity); rebuildThemes(themeRow); onPrefsUpdated(prefs) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(activity, 5f) })
            }
        }

        // The label is the family label up to its first space, or the whole label if it has none;
        // for example "Serif Classic" becomes "Serif". Each chip is drawn in its own typeface as a
        // preview.
        fun rebuildFonts(fontRow: LinearLayout) {
            fontRow.removeAllViews()
            ReaderFontFamily.values().forEach { family ->
                val sel = prefs.fontFamily == family
                fontRow.addView(TextView(activity).apply {
                    text = family.label.substringBefore(' '); textSize = 12f; gravity = Gravity.CENTER
                    typeface = BookUi.typeface(activity, family); setTextColor(if (sel) 0xFFFFFFFF.toInt() else 0xFF333333.toInt())
                    setPadding(dp(activity, 6f), dp(activity, 8f), dp(activity, 6f), dp(activity, 8f))
                    background = roundedBg(if (sel) 0xFF0061C1.toInt() else 0xFFEAEAEA.toInt(), 8f, activity)
                    setOnClickListener { prefs = prefs.copy(fontFamily = family); prefs.save(activity); rebuildFonts(fontRow); onPrefsUpdated(prefs) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(activity, 5f) })
            }
        }

        
        // A section header is the given text uppercased, drawn bold in the accent color with extra
        // top spacing.
        fun section(text: String) = TextView(activity).apply { this.text = text.uppercase(); textSize = 11.5f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF0077B6.toInt()); setPadding(0, dp(activity, 12f), 0, dp(activity, 6f)) }
        // Adds a row with a title, an optional description shown only when desc is not empty, and
        // a Switch whose every change calls save with the new value.
        fun toggle(title: String, desc: String, checked: Boolean, save: (Boolean) -> Unit) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(activity, 7f), 0, dp(activity, 7f)) }
            val textCol = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
                addView(TextView(activity).apply { text = title; textSize = 14.5f })
                if (desc.isNotEmpty()) addView(TextView(activity).apply { text = desc; textSize = 12f; alpha = 0.68f })
            }
            row.addView(textCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Switch(activity).apply { isChecked = checked; setOnCheckedChangeListener { _, v -> save(v) } })
            wrap.addView(row)
        }

        wrap.addView(section("Apariencia e interfaz"))
        // Each toggle repeats the same copy, save, notify sequence for its own field.
        toggle("Tema oscuro en biblioteca", "Interfaz oscura estilo ReadEra Noche", prefs.appDarkMode) { prefs = prefs.copy(appDarkMode = it); prefs.save(activity); onPrefsUpdated(prefs) }
        wrap.addView(TextView(activity).apply { text = "Modo de color de lectura"; textSize = 13.5f; setPadding(0, dp(activity, 8f), 0, dp(activity, 6f)) })
        val themeRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        wrap.addView(themeRow)
        // The theme swatches are added here so they sit under the appearance section.
        rebuildThemes(themeRow)

        wrap.addView(section("Lectura y navegación"))
        toggle("Desplazamiento vertical continuo", "Desactiva para pasar páginas con toque lateral", prefs.verticalScroll) { prefs = prefs.copy(verticalScroll = it); prefs.save(activity); onPrefsUpdated(prefs) }
        toggle("Texto justificado", "Alineación editorial en EPUB, FB2, DOCX y TXT", prefs.justifyText) { prefs = prefs.copy(justifyText = it); prefs.save(activity); onPrefsUpdated(prefs) }
        toggle("Recortar márgenes en PDF", "Amplía el texto recortando bordes blancos", prefs.pdfCropMargins) { prefs = prefs.copy(pdfCropMargins = it); prefs.save(activity); onPrefsUpdated(prefs) }
        toggle("Pasar páginas con teclas de volumen", "Subir/bajar volumen avanza o retrocede", prefs.volumeKeyTurn) { prefs = prefs.copy(volumeKeyTurn = it); prefs.save(activity); onPrefsUpdated(prefs) }
        toggle("Mantener pantalla encendida", "Evita bloqueo automático mientras lees", prefs.keepScreenOn) { prefs = prefs.copy(keepScreenOn = it); prefs.save(activity); onPrefsUpdated(prefs) }
        toggle("Barra inferior de progreso", "Muestra capítulo, páginas, % y hora", prefs.showStatusFooter) { prefs = prefs.copy(showStatusFooter = it); prefs.save(activity); onPrefsUpdated(prefs) }
        wrap.addView(TextView(activity).apply { text = "Tipografía predeterminada"; textSize = 13.5f; setPadding(0, dp(activity, 8f), 0, dp(activity, 6f)) })
        val fontRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        wrap.addView(fontRow)
        // The font chips fill fontRow, which was added to wrap just above, so they appear after
        // the reading toggles.
        rebuildFonts(fontRow)

        wrap.addView(section("Respaldo y Actualizador Nimbo"))
        // exportBackupJson returns the written File, and the toast shows only its name.
        wrap.addView(TextView(activity).apply { text = "Exportar respaldo JSON (biblioteca, progreso y citas)"; textSize = 13.5f; setTextColor(0xFF0061C1.toInt()); setPadding(0, dp(activity, 10f), 0, dp(activity, 10f)); setOnClickListener { val f = db.exportBackupJson(); Toast.makeText(activity, "Respaldo guardado: ${f.name}", Toast.LENGTH_LONG).show() } })
        wrap.addView(TextView(activity).apply { text = "Buscar actualizaciones OTA (nimbo.example/booklunar)"; textSize = 13.5f; typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF0061C1.toInt()); setPadding(0, dp(activity, 8f), 0, dp(activity, 10f)); setOnClickListener { DrarivanBookUpdater.checkForUpdate(activity, false) } })
        // Engine info is read once when the panel is built.
        wrap.addView(TextView(activity).apply { text = "Motor: ${NativeBookBridge.engineInfo()}\nBookLunar v0.0.3 — 100% Kotlin 2.3 + Rust 16 KB"; textSize = 11.5f; alpha = 0.65f; setPadding(0, dp(activity, 8f), 0, 0) })

        // Cerrar only closes; every setting was already saved when it was changed.
        AlertDialog.Builder(activity).setTitle("Configuraciones").setView(body).setPositiveButton("Cerrar", null).show()
    }

    // ----- Acción de compartir archivo ----------------------------------------
    fun shareBookFile(activity: Activity, book: BookItem) {
        // A path that is not a regular file shows a toast and returns before anything is copied.
        val source = File(book.path); if (!source.isFile) { Toast.makeText(activity, "El archivo no existe en disco.", Toast.LENGTH_SHORT).show(); return }
        // The copy, the URI lookup and the activity start all run inside runCatching, so any
        // failure turns into a toast with the exception message.
        runCatching {
            // The file is copied into the cache share folder so BookFileProvider can serve it. A
            // file with the same name overwrites the earlier copy.
            val dir = File(activity.cacheDir, "share").apply { mkdirs() }
            val copy = File(dir, source.name); source.copyTo(copy, overwrite = true)
            val uri = BookFileProvider.getUriForCacheFile(activity, copy)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "*/*"; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_SUBJECT, book.title); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser lets the user pick the target app each time, with the book title in its
            // heading.
            activity.startActivity(Intent.createChooser(intent, "Compartir ${book.title}"))
        }.onFailure { error -> Toast.makeText(activity, "No se pudo compartir: ${error.message}", Toast.LENGTH_SHORT).show() }
    }
}
