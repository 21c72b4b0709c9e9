package reflection

import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        // Throws ClassCastException for any KClass that is not a ClassReference.
        val jClass = (this as ClassReference).jClass
        // Non-primitive classes, including already boxed ones, are returned unchanged.
        if (!jClass.isPrimitive) return jClass as Class<T>
        // Primitive classes are mapped to their boxed counterparts
        return boxedClass(jClass) as Class<T>
    }

/**
 * Kept outside the KClass receiver, where `java` would name the receiver's java property rather
 * than the package.
 */
private fun boxedClass(jClass: Class<*>): Class<*> = when (jClass.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> jClass
        }

/**
 * Java callers see this getter as getKotlinClass.
 */
@Suppress("UNCHECKED_CAST")
@get:JvmName("getKotlinClass")
public val <T : Any> Class<T>.kotlin: KClass<T>
    get() = Reflection.getOrCreateKotlinClass(this) as KClass<T>
