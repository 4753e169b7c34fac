package vn.torronex.example

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

// An example runs as a Robolectric test, in Robolectric's own class loader: its arguments reach it
// as a system property.
private const val ARGS = "torronex.example.args"

fun exampleArgs(): List<String> = System.getProperty(ARGS)!!.split("\n")

fun runExample(example: Class<*>, args: Array<String>) {
  System.setProperty(ARGS, args.joinToString("\n"))
  val result = JUnitCore.runClasses(example)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
