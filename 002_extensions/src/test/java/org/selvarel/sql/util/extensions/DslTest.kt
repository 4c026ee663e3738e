/*
 * Tests the Kotlin schema extensions against H2 in-memory databases. One test builds a schema with
 * the schema and table DSL, another adds the extension functions to Java TableBuilder chains, and
 * a third checks how Key values are read and that an incomplete converted property is refused.
 * database gives each call a fresh database and runs its DDL. Both round-trip tests write objects
 * through DefaultRepository subclasses and read them back with get, findAll and find. Classes with
 * val ids are built by constructor lambdas from the key, while Note is built empty and filled
 * through its setters.
 */
package org.selvarel.sql.util.extensions

import java.util.UUID
import kotlin.streams.toList
import org.h2.jdbcx.JdbcDataSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.selvarel.sql.SQLStatement
import org.selvarel.sql.SQLTemplate
import org.selvarel.sql.util.DefaultRepository
import org.selvarel.sql.util.Key
import org.selvarel.sql.util.schema.Schema
import org.selvarel.sql.util.schema.SchemaBuilder

/**
 * id is read-only, so the table's constructor must take it from the key. vip is a Boolean kept in
 * the database as a Y or N character.
 */
class Customer(val id: Long) {
    var name = ""
    var vip = false
    val orders = mutableListOf<Order>()
}

/**
 * customer is lateinit, so reading it on an order loaded without its customer throws instead of
 * giving null.
 */
class Order(val id: Long) {
    var item = ""
    lateinit var customer: Customer
}

/**
 * Note has no length property, so the length column can only come from a read-only property over
 * text. In these tests only the database sets stamp.
 */
class Note {
    var id = 0
    var text = ""
    var stamp: String? = null
    val tags = mutableListOf<Tag>()
}

class Tag(val id: Int) {
    lateinit var note: Note
}

/**
 * Only forwards its arguments to DefaultRepository.
 */
class Repo<T : Any>(type: Class<T>, schema: Schema, sql: SQLTemplate) : DefaultRepository<T>(type, schema, sql)

class DslTest {

    private fun database(vararg ddl: String): SQLTemplate {
        val dataSource = JdbcDataSource()
        // A random name per call gives each test its own database. The options keep it alive
        // between connections and lower-case unquoted names, as in DefaultRepositoryTest.
        dataSource.setURL("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE")
        return SQLTemplate(dataSource).apply { ddl.forEach { execute(SQLStatement.sql(it)) } }
    }

    @Test
    fun `a DSL schema round-trips through the repositories`() {
        val sql = database("create schema shop",
            "create table shop.customer (id int primary key, name varchar(20), vip char(1))",
            "create table shop.orders (id int primary key, item varchar(20), customer_id int)")
        val shop = schema("shop") {
            table<Customer>("customer") {
                // key.value reads the id column from the key as the Long that the constructor
                // needs.
                constructor { key -> Customer(key.value("id")) }
                primaryKey("id", Customer::id)
                property("name", Customer::name) { c, name -> c.name = name }
                // toDb writes Y for true and N for false, and fromDb turns anything other than Y
                // into false. The getter and setter work with the Boolean.
                propertyWithTypeConversion<Boolean, String>("vip") {
                    getter = Customer::vip
                    setter = { c, vip -> c.vip = vip }
                    fromDb = { it == "Y" }
                    toDb = { if (it) "Y" else "N" }
                }
                // The binding has only a setter, which appends each joined order. id to
                // customer_id joins customer.id to orders.customer_id.
                oneToMany(Order::class, "id" to "customer_id", binding { c: Customer, o: Order -> c.orders.add(o) })
            }
            table<Order>("orders") {
                constructor { key -> Order(key.value("id")) }
                primaryKey("id", Order::id)
                property("item", Order::item) { o, item -> o.item = item }
                // binding(Order::customer) gives the getter that customer_id is written from, and
                // a setter that links loaded orders back to their customer.
                manyToOne(Customer::class, "customer_id" to "id", binding(Order::customer) { o, c -> o.customer = c })
            }
        }
        val customers = Repo(Customer::class.java, shop, sql)
        val orders = Repo(Order::class.java, shop, sql)
        val ann = Customer(1).apply { name = "Ann"; vip = true }
        val bob = Customer(2).apply { name = "Bob" }
        listOf(ann, bob).forEach { customers.create(it) }
        // Orders get ids 1 to 3 by index: tea and jam belong to Ann, pen to Bob.
        listOf("tea" to ann, "jam" to ann, "pen" to bob).forEachIndexed { i, (item, owner) ->
            orders.create(Order(i + 1L).apply { this.item = item; customer = owner })
        }
        // Bob becomes vip, so after save both customers read back true through findAll(1).
        bob.vip = true
        assertEquals(1, customers.save(bob))

        val got = customers.get(Key.of(1), 2).orElseThrow()
        assertEquals(listOf("tea", "jam"), got.orders.map { it.item })
        assertSame(got, got.orders[1].customer)
        // findAll(2) gives each customer once, with two orders for Ann and one for Bob.
        assertEquals(listOf("Ann" to 2, "Bob" to 1), customers.findAll(2).toList().map { it.name to it.orders.size })
        assertEquals(listOf(true, true), customers.findAll(1).toList().map { it.vip })

        val found = orders.find(SQLStatement.sql("select shop.orders.*, shop.customer.* from shop.orders"
                + " join shop.customer on shop.orders.customer_id = shop.customer.id where shop.orders.item = ?").bind("pen"))
        // The raw join selects the order pen, and find sets its customer from the joined columns:
        // Bob, with id 2.
        assertEquals(listOf(2L), found.toList().map { it.customer.id })
    }

    @Test
    fun `extensions on a Java TableBuilder build working tables`() {
        val sql = database("create table note (id int primary key, text varchar(20), length int, stamp varchar(20))",
            "create table tag (id int primary key, note_id int)")
        // A schema with no name leaves the tables unqualified, matching DDL that names no schema.
        val plain = SchemaBuilder.schema()
        // length has only a getter and stamp only a setter. The raw update below writes stamp, so
        // get must read it back through that setter alone.
        plain.add(SchemaBuilder.table("note", Note::class.java)
            .constructor { Note() }
            .primaryKey<Note, Int, Any?>("id") { getter = Note::id; setter = { n, id -> n.id = id } }
            .column<Note, String, Any?>("text") { getter = Note::text; setter = { n, text -> n.text = text } }
            .apply { readOnlyProperty("length") { n: Note -> n.text.length } }
            .apply { writeOnlyProperty("stamp") { n: Note, stamp: String? -> n.stamp = stamp } }
            .oneToMany(Tag::class, "id" to "note_id", binding { n: Note, t: Tag -> n.tags.add(t) }))
        // Tag's key has only a getter, because its id arrives through the constructor from the
        // key.
        plain.add(SchemaBuilder.table("tag", Tag::class.java)
            .constructor { key -> Tag(key.value("id")) }
            .primaryKey<Tag, Int, Any?>("id") { getter = Tag::id }
            .manyToOne(Note::class, "note_id" to "id", binding(Tag::note) { t, n -> t.note = n }))
        val notes = Repo(Note::class.java, plain, sql)
        val tags = Repo(Tag::class.java, plain, sql)
        val note = Note().apply { id = 7; text = "hello" }
        notes.create(note)
        listOf(1, 2).forEach { tags.create(Tag(it).apply { this.note = note }) }
        // Sets stamp to now on the row, outside the mapping.
        sql.execute(SQLStatement.sql("update note set stamp = ?").bind("now"))

        val got = notes.get(Key.of(7), 2).orElseThrow()
        assertEquals(listOf("hello", "now"), listOf(got.text, got.stamp))
        assertEquals(listOf(1, 2), got.tags.map { it.id })
        // Each tag's note is the same Note instance that get returned.
        got.tags.forEach { assertSame(got, it.note) }
    }

    @Test
    fun `key values convert, default or are refused`() {
        // An Int 7 stored in the key comes back as a Long 7. With a default, value gives 5 when id
        // is absent; without one it throws with the message checked below.
        assertEquals(7L, Key.of("id", 7).value<Long>("id"))
        assertEquals(5L, Key().value("id", 5L))
        val missing = assertThrows<IllegalArgumentException> { Key().value<Long>("id") }
        assertEquals("id not found in key", missing.message)
        assertThrows<IllegalArgumentException> {
            // A converted property given only a setter, with no getter and no conversions, is
            // refused with IllegalArgumentException.
            TableBuilderKt("note", Note::class).propertyWithTypeConversion<String, String>("text") { setter = { n, t -> n.text = t } }
        }
    }
}
