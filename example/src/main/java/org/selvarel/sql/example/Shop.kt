/*
 * Shows the library end to end on an in-memory H2 database. main creates the customer and orders
 * tables and maps both classes with the Kotlin schema DSL. It then writes two customers and three
 * orders through the two repositories, renames Bob with save, and prints what get, findAll and a
 * raw join read back. The repository classes only fix the mapped type for DefaultRepository.
 * Customer holds its orders in a list filled by the one-to-many binding, and Order points back at
 * its customer through the many-to-one.
 */
package org.selvarel.sql.example

import org.h2.jdbcx.JdbcDataSource
import org.selvarel.sql.SQLStatement
import org.selvarel.sql.SQLTemplate
import org.selvarel.sql.util.DefaultRepository
import org.selvarel.sql.util.Key
import org.selvarel.sql.util.extensions.binding
import org.selvarel.sql.util.extensions.schema
import org.selvarel.sql.util.extensions.table
import org.selvarel.sql.util.extensions.value
import org.selvarel.sql.util.schema.Schema

class Customer(val id: Long) {
    var name = ""
    val orders = mutableListOf<Order>()

    /**
     * Lists orders by item only, so printing does not recurse through each order's customer.
     */
    override fun toString() = "Customer($id, $name, orders=${orders.map { it.item }})"
}

class Order(val id: Long) {
    var item = ""
    var amount = 0
    lateinit var customer: Customer

    /**
     * customer is lateinit, so printing an order whose customer was never set throws, for example
     * after a read that does not join customer.
     */
    override fun toString() = "Order($id, $item, $amount, customer=${customer.name})"
}

class CustomerRepository(schema: Schema, sql: SQLTemplate) : DefaultRepository<Customer>(Customer::class.java, schema, sql)

class OrderRepository(schema: Schema, sql: SQLTemplate) : DefaultRepository<Order>(Order::class.java, schema, sql)

fun main() {
    /**
     * Uses a fixed database name, unlike the tests' random ones. DB_CLOSE_DELAY=-1 keeps the
     * in-memory database open between connections.
     */
    val sql = SQLTemplate(JdbcDataSource().apply { setURL("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE") })
    sql.execute(SQLStatement.sql("create table customer (id int primary key, name varchar(40))"))
    sql.execute(SQLStatement.sql("create table orders (id int primary key, item varchar(40), amount int, customer_id int)"))

    /**
     * No schema name is given, so the tables stay unqualified like the DDL above.
     */
    val shop = schema {
        table<Customer>("customer") {
            constructor { key -> Customer(key.value("id")) }
            primaryKey("id", Customer::id)
            property("name", Customer::name) { c, name -> c.name = name }
            oneToMany(Order::class, "id" to "customer_id", binding { c: Customer, o: Order -> c.orders.add(o) })
        }
        table<Order>("orders") {
            constructor { key -> Order(key.value("id")) }
            primaryKey("id", Order::id)
            property("item", Order::item) { o, item -> o.item = item }
            property("amount", Order::amount) { o, amount -> o.amount = amount }
            manyToOne(Customer::class, "customer_id" to "id", binding(Order::customer) { o, c -> o.customer = c })
        }
    }
    val customers = CustomerRepository(shop, sql)
    val orders = OrderRepository(shop, sql)

    val ann = Customer(1).apply { name = "Ann" }
    val bob = Customer(2).apply { name = "Bob" }
    customers.create(ann)
    customers.create(bob)
    /**
     * Orders 1 (tea at 4) and 2 (teapot at 30) belong to Ann, and order 3 (cups at 12) to Bob.
     */
    listOf(Triple("tea", 4, ann), Triple("teapot", 30, ann), Triple("cups", 12, bob)).forEachIndexed { i, (item, amount, owner) ->
        orders.create(Order(i + 1L).apply { this.item = item; this.amount = amount; customer = owner })
    }
    bob.name = "Robert"
    /**
     * Writes the new name to row 2, so the later reads show Robert.
     */
    customers.save(bob)

    println("get(1, 2):    " + customers.get(Key.of(1), 2).orElseThrow())
    println("findAll(2):   " + customers.findAll(2).toList())
    /**
     * amount > 10 picks the teapot at 30 and the cups at 12. Joining customer lets find set each
     * order's customer, which Order's toString reads.
     */
    println("amount > 10:  " + orders.find(SQLStatement.sql("select orders.*, customer.* from orders"
            + " join customer on orders.customer_id = customer.id where orders.amount > ?").bind(10)).toList())
}
