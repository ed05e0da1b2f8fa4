package cz.telvotor.progresguru.ui.utils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Unchecked cast from the provider's Class-based lookup.
 */
fun <VM : AndroidViewModel> ViewModelProvider.get(clazz: KClass<VM>): VM = get(clazz.java) as VM

/**
 * The reified type lets callers write get<SomeViewModel>().
 */
inline fun <reified VM : AndroidViewModel> ViewModelProvider.get(): VM = get(VM::class)
