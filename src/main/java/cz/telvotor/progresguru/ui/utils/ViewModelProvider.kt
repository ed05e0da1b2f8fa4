/*
 * Lets ViewModels be fetched by KClass or by a reified type parameter, both ending in the
 * provider's Class-based get.
 */
package cz.telvotor.progresguru.ui.utils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * The provider's Class-based lookup, for a KClass.
 */
fun <VM : AndroidViewModel> ViewModelProvider.get(clazz: KClass<VM>): VM = get(clazz.java)

inline fun <reified VM : AndroidViewModel> ViewModelProvider.get(): VM = get(VM::class)
