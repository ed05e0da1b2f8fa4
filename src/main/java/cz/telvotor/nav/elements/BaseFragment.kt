package cz.telvotor.nav.elements

import androidx.fragment.app.Fragment

/**
 * The fragment counterpart of BaseActivity.
 */
abstract class BaseFragment : Fragment()
