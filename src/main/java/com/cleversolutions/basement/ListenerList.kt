package com.cleversolutions.basement

/**
 * A thread-safe list that appends at the tail. A removed node keeps its link to the next one, so
 * a walk in progress goes on.
 */
class ListenerList<T> {

    class Node<T>(private val value: T) {
        @Volatile
        internal var next: Node<T>? = null

        fun getNext(): Node<T>? = next

        fun getValue(): T = value
    }

    @Volatile
    private var head: Node<T>? = null

    fun getHead(): Node<T>? = head

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        var last = head
        if (last == null) {
            head = node
            return
        }
        while (true) last = last!!.next ?: break
        last!!.next = node
    }

    @Synchronized
    fun remove(value: T): Boolean {
        var previous: Node<T>? = null
        var node = head
        while (node != null) {
            if (node.getValue() == value) {
                if (previous == null) head = node.next else previous.next = node.next
                return true
            }
            previous = node
            node = node.next
        }
        return false
    }

    @Synchronized
    fun clear() {
        head = null
    }
}
