/*
 * Hosts one fragment container behind a navigation drawer and a toolbar, and swaps screens through
 * the FragmentNavigator methods. Each navigation records the shown fragment's tag in
 * mCurrentFragmentTag, so Back presses and permission results can be forwarded to that fragment.
 * onCreate must call initializeDrawer first, because setupListeners creates the drawer toggle and
 * the back-stack listener that later steps use with `!!`. After every back-stack change, the
 * listener updates the Up arrow and re-reads the tag from the container. Drawer rows open a
 * fragment or an external URL after a short delay, or copy an asset to the cache and open it
 * through a FileProvider chooser.
 */
package se.valvifen.cellatlas.view

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

import se.valvifen.cellatlas.R
import se.valvifen.cellatlas.controller.BackPressedListener
import se.valvifen.cellatlas.controller.DrawerAdapter
import se.valvifen.cellatlas.controller.DrawerRowItem
import se.valvifen.cellatlas.controller.FragmentNavigator
import se.valvifen.cellatlas.util.Analytics
import se.valvifen.cellatlas.view.game.GameEndFragment
import se.valvifen.cellatlas.view.game.GameStartFragment
import se.valvifen.cellatlas.view.game.OnRequestPermissionListener

class StartActivity : AppCompatActivity(), FragmentNavigator {

    private var mDrawerLayout: DrawerLayout? = null
    private var mDrawerList: ListView? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null
    private var mToolBar: Toolbar? = null
    /**
     * Tag used to look up the fragment that gets Back and permission callbacks; it is set by
     * navigateToFragment, restored from saved state and reset by the back-stack listener.
     */
    private var mCurrentFragmentTag: String? = null
    /**
     * Created in setupListeners, registered in onCreate and removed in onDestroy, so it must
     * already exist when onCreate registers it.
     */
    private var mOnBackStackChangedListener: FragmentManager.OnBackStackChangedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        mToolBar = findViewById(R.id.toolbar)

        setSupportActionBar(mToolBar)

        initializeDrawer()

        // Only non-null because initializeDrawer ran setupListeners on the line above; swapping
        // these two calls would throw here.
        supportFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener!!)

        // On recreation the FragmentManager restores the fragments itself, so only the tag is read
        // back; navigating again would replace the restored screen with a fresh start screen.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_CURRENT_FRAGMENT)) {
            mCurrentFragmentTag = savedInstanceState.getString(SAVE_CURRENT_FRAGMENT)
        } else {
            // The start screen gets no back-stack entry, so Back on it falls through to
            // super.onBackPressed.
            navigateToFragment(StartScreenFragment(), StartScreenFragment::class.java.name, false)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The tag goes into the bundle before the superclass saves it; a null tag is still stored
        // under the key, so onCreate's containsKey check passes and it restores null.
        super.onSaveInstanceState(savedInstanceState.apply { putString(SAVE_CURRENT_FRAGMENT, mCurrentFragmentTag) })
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks Up as handled after a single entry is popped.
        supportFragmentManager.popBackStack()
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        // Order of Back handling: an open drawer is closed first and nothing else happens.
        if (mDrawerLayout!!.isDrawerOpen(mDrawerList!!))
            mDrawerLayout!!.closeDrawer(mDrawerList!!)
        else {
            val currentFragment = supportFragmentManager.findFragmentByTag(mCurrentFragmentTag)

            // A BackPressedListener fragment can veto: if it returns false, or the stack is empty,
            // nothing happens and the activity does not finish.
            if (currentFragment is BackPressedListener) {
                if (currentFragment.onBackPressed() && supportFragmentManager.backStackEntryCount != 0) {
                    supportFragmentManager.popBackStack()
                    // popBackStack only queues the pop, so removeCurrentFragment still sees the
                    // old entry count; with one entry it sees 1 and queues removal of whatever is
                    // then in the container.
                    removeCurrentFragment()
                }
            } else if (supportFragmentManager.backStackEntryCount != 0) {
                supportFragmentManager.popBackStack()
                removeCurrentFragment()
            } else
                super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val currentFragment = supportFragmentManager.findFragmentByTag(mCurrentFragmentTag)

        // Results go only to the tagged fragment, and only if it implements
        // OnRequestPermissionListener; otherwise they are dropped here.
        if (currentFragment is OnRequestPermissionListener) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun removeCurrentFragment() {
        if (supportFragmentManager.backStackEntryCount != 0) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            currentFragment?.let {fragmentTransaction.remove(it)}
            fragmentTransaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Untitled item with no id, kept only to carry the branding image as an always-shown
        // action view.
        val cellAtlasItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "")
        val v = layoutInflater.inflate(R.layout.action_view_branding, mToolBar, false)
        (v as ImageView).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        cellAtlasItem.actionView = v
        cellAtlasItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        cellAtlasItem.actionView!!.setOnClickListener {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry synchronously, back to
            // fragments committed without a back-stack entry.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // Fragments added without a back-stack entry survive that pop, so a GameEndFragment is
            // removed separately.
            checkCellQuizActive()
        }

        return true
    }

    override fun navigateToFragment(fragment: Fragment, name: String, addToBackStack: Boolean) {
        Log.d("atte2", "navigateToFragment: "+fragment::class.java.simpleName)
        // Despite its name, this removes only a fragment tagged with CellAtlasPageFragment's class
        // name; back-stack entries stay.
        clearBackStack()
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction().apply {
            // The four animations are enter, exit, pop-enter and pop-exit, so popping also fades.
            setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
            replace(R.id.fragment_container, fragment, name)
            if (addToBackStack) {
                // A null entry name means the entry can only be popped by count or by clearing the
                // whole stack.
                addToBackStack(null)
            }
        }
        // Allowing state loss lets navigation proceed even after state was saved, for example from
        // startFragment's delayed handler; such a transaction is not kept across recreation.
        transaction.commitAllowingStateLoss()

        // The tag is updated at once, although the committed transaction runs later.
        mCurrentFragmentTag = name
    }

    override fun navigateToFragment(fragment: Fragment, name: String, addToBackStack: Boolean, pop: Boolean) {
        clearBackStack()
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction().apply {
            setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
            // With pop the new fragment replaces the container's contents; without it, the
            // fragment is added on top and the previous one stays in the container beneath.
            if (pop) {
                replace(R.id.fragment_container, fragment, name)
            } else {
                add(R.id.fragment_container, fragment, name)
            }

            if (addToBackStack) {
                addToBackStack(null)
            }
        }
        transaction.commitAllowingStateLoss()

        mCurrentFragmentTag = name
    }

    @SuppressLint("CommitTransaction")
    private fun clearBackStack() {
        val fm = supportFragmentManager
        fm.findFragmentByTag(CellAtlasPageFragment::class.java.name)?.let {
            fm.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        supportFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener!!)
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle!!.syncState()

        // After state is restored, the Up arrow has to match the restored back-stack depth.
        shouldDisplayHomeUp()
    }

    private fun initializeDrawer() {
        // Titles and icons are paired by index; if the icon array is shorter, getResourceId
        // returns -1 for the extra rows.
        val drawerTitles = resources.getStringArray(R.array.drawer_menu_titles)
        val typedArray = resources.obtainTypedArray(R.array.drawer_menu_icons)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)

        mDrawerLayout = drawerLayout

        val drawerList: ListView = findViewById(R.id.drawer_list)
        val drawerRowItems = drawerTitles.mapIndexed { i, title ->
            DrawerRowItem(title, typedArray.getResourceId(i, -1))
        }

        drawerList.adapter = DrawerAdapter(this, drawerRowItems)
        mDrawerList = drawerList

        // mapIndexed is eager, so every icon id has been read before the TypedArray is released.
        typedArray.recycle()

        addDrawerListHeader()
        setupListeners()

    }

    inner class DrawerItemOnClickListener : AdapterView.OnItemClickListener {

        override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
            mDrawerList!!.setItemChecked(position, true)
            mDrawerLayout!!.closeDrawer(mDrawerList!!)

            // Because of the header, ListView's adapter is a header-aware wrapper, so position 1
            // maps to the first DrawerRowItem.
            val rowItem = mDrawerList!!.adapter.getItem(position) as DrawerRowItem
            // Rows are matched by their displayed title against string resources; a title in
            // drawer_menu_titles that matches none of them makes the click do nothing beyond
            // closing the drawer.
            when (rowItem.title) {
                getString(R.string.drawer_row_cell_atlas_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("CELL_ATLAS", true)

                    val bundle = Bundle()
                    // CellAtlasFragment reads its starting list from the "enums" argument.
                    bundle.putStringArray("enums", resources.getStringArray(R.array.cell_atlas_start_enums))
                    val cellAtlasFragment = CellAtlasFragment()
                    cellAtlasFragment.arguments = bundle
                    startFragment(cellAtlasFragment, "cellAtlasFragment")
                }
                getString(R.string.drawer_row_cell_quiz_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("CELL_QUIZ", true)
                    startFragment(GameStartFragment(), "gameStartFragment")
                }
                getString(R.string.drawer_row_proficiency_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("PROFICIENCY", true)
                    launchUrl(getString(R.string.valvifen_proficiency_url))
                }
                getString(R.string.drawer_row_blog_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("BLOG", true)
                    launchUrl(getString(R.string.valvifen_news_url))
                }
                getString(R.string.drawer_row_signup_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("USER_CLUB", true)
                    launchUrl(getString(R.string.valvifen_signup_url))
                }
                getString(R.string.drawer_row_videos_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("VIDEOS", true)
                    launchUrl(getString(R.string.valvifen_youtube_url))
                }
                getString(R.string.drawer_row_homepage_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("HOMEPAGE", true)
                    launchUrl(getString(R.string.valvifen_homepage_url))
                }
                getString(R.string.drawer_row_info_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("INFO", true)
                    startFragment(InfoFragment(), "infoFragment")
                }
                getString(R.string.drawer_row_contact_title) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("CONTACT", true)
                    startFragment(ContactFragment(), "contactFragment")
                }
                getString(R.string.privacy_policy) -> {
                    Analytics.getInstance(this@StartActivity).logNavigationItemSelected("PRIVACY", true)
                    PrivacyPolicyDialog.newInstance(false).show(supportFragmentManager, "PrivacyPolicyDialog")
                }
                // The coroutine is bound to the activity's lifecycle and is cancelled with it.
                getString(R.string.user_agreement) -> lifecycleScope.launch {
                    try {

                        val fileName = getString(R.string.user_agreement_file)
                        val input = assets.open(fileName)
                        val cacheDir = File(applicationContext.cacheDir.absolutePath)
                        if (!cacheDir.exists()) { cacheDir.mkdirs() }
                        val outFile = File(cacheDir, fileName)

                        // Each click copies the whole asset again and overwrites the earlier copy;
                        // use closes both streams even when the copy fails.
                        input.use {
                            FileOutputStream(outFile).use { out ->
                                it.copyTo(out)
                            }
                        }

                        // The authority must match a FileProvider declared for this package, and
                        // the cache file must lie in a path that provider exposes, or this throws.
                        val uri = FileProvider.getUriForFile(applicationContext, packageName + ".fileprovider", outFile)

                        val openIntent = Intent(Intent.ACTION_VIEW)
                        openIntent.setData(uri)
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The receiving viewer gets temporary read access to the content URI.
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(Intent.createChooser(openIntent, getString(R.string.share_highscore_picker_title)))

                    } catch (e: Exception) {
                        // Any failure, from a missing asset to no app handling the chooser, is
                        // logged and shown as a snackbar on the clicked row.
                        Log.e("PrivacyPolicyDialog", "failed to open privacy policy", e)
                        Snackbar.make(view, R.string.failed_open_privacy_policy, Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }


    }

    private fun setupListeners() {
        mDrawerList!!.onItemClickListener = DrawerItemOnClickListener()
        // Links the drawer to the toolbar's navigation icon; the overridden callbacks only
        // delegate to the superclass.
        mDrawerToggle = object : ActionBarDrawerToggle(this, mDrawerLayout, mToolBar, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state.  */
            override fun onDrawerClosed(view: View) {
                super.onDrawerClosed(view)
            }

            /** Called when a drawer has settled in a completely open state.  */
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }
        }

        mDrawerLayout?.let { it.addDrawerListener(mDrawerToggle!!) }

        // Runs after every push or pop, keeping the Up arrow, the current tag and screen logging
        // in step with the container.
        mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
            shouldDisplayHomeUp()

            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            // After a pop the tag follows the fragment shown, so Back and permission results reach it.
            mCurrentFragmentTag = currentFragment?.tag
            // Logs the simple class name of the fragment now in the container.
            currentFragment?.let { Analytics.getInstance(this@StartActivity).logScreen(this@StartActivity, currentFragment.javaClass.simpleName)}
        }

        // With a back stack the icon acts as Back; without one it opens or closes the drawer.
        mToolBar!!.setNavigationOnClickListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                onBackPressed()
            } else {
                if (mDrawerLayout!!.isDrawerOpen(mDrawerList!!)) {
                    mDrawerLayout!!.closeDrawer(mDrawerList!!)
                } else {
                    mDrawerLayout!!.openDrawer(mDrawerList!!)
                }
            }
        }
    }

    private fun addDrawerListHeader() {
        val drawerHeader = layoutInflater.inflate(R.layout.drawer_header, mDrawerList, false)
        // The header carries no data and is not selectable, so it takes its own click listener
        // instead of onItemClick.
        mDrawerList!!.addHeaderView(drawerHeader, null, false)
        drawerHeader.setOnClickListener {
            mDrawerLayout!!.closeDrawer(mDrawerList!!)
            // Same reset as the branding action view: empty the back stack, then drop a leftover
            // GameEndFragment.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            checkCellQuizActive()
        }
    }

    private fun shouldDisplayHomeUp() {
        //Enable Up button only if there is any entries in the back stack
        val canGoBack = supportFragmentManager.backStackEntryCount > 0
        supportActionBar?.setDisplayHomeAsUpEnabled(canGoBack)

        // Turning the indicator off and on again makes the toggle redraw the hamburger after the
        // Up arrow was shown.
        if (!canGoBack) {
            // Remove hamburger
            mDrawerToggle!!.isDrawerIndicatorEnabled = false
            // Show hamburger again
            mDrawerToggle!!.isDrawerIndicatorEnabled = true
        }
    }


    /**
     * Looks up the GameEndFragment by its class-name tag and commits even when there is nothing to
     * remove.
     */
    private fun checkCellQuizActive() {
        val gameEndFragment = supportFragmentManager.findFragmentByTag(GameEndFragment::class.java.name)
        with (supportFragmentManager.beginTransaction()) {
            gameEndFragment?.let{ remove(it) }
            commit()
        }
    }

    private fun launchUrl(url: String) {
        // The no-argument Handler posts to the calling thread's looper, here the main thread, 300
        // ms after closeDrawer was called in onItemClick.
        Handler().postDelayed({
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }, 300)
    }

    private fun startFragment(fragment: Fragment, fragmentTag: String) {
        // Drawer screens are pushed onto the back stack, so they show the Up arrow and Back
        // returns from them.
        Handler().postDelayed({
            navigateToFragment(fragment, fragmentTag, true)
        }, 300)
    }

    companion object {

        /**
         * Bundle key under which onSaveInstanceState stores mCurrentFragmentTag.
         */
        private val SAVE_CURRENT_FRAGMENT = "currentFragment"
    }
}
