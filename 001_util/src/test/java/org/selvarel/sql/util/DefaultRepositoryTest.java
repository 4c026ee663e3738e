/*
 * Tests DefaultRepository against a fresh H2 in-memory database for each test, mapping three
 * classes through one schema named shop. Customers have an enum column stored by name and a
 * one-to-many to their orders, orders have a many-to-one back to their customer, and prices are
 * keyed by two columns. setUp creates the tables, registers each mapping with SchemaBuilder and
 * writes Ann, Bob and Ann's three orders through the repositories, so every test starts from that
 * data. Tests check stored rows with plain SQL through column, or read objects back with get,
 * findAll and find, where a last argument of 1 gives the object alone and 2 also loads its
 * children.
 */
package org.selvarel.sql.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selvarel.beans.PropertyBinding;
import org.selvarel.sql.SQLStatement;
import org.selvarel.sql.SQLTemplate;
import org.selvarel.sql.SQLUtils;
import org.selvarel.sql.util.schema.Schema;
import org.selvarel.sql.util.schema.SchemaBuilder;
import org.selvarel.util.Pair;

class DefaultRepositoryTest {

  enum Tier {GOLD, SILVER}

  /**
   * orders starts empty and is filled only by the one-to-many setter, so a customer read alone
   * keeps an empty list.
   */
  static class Customer {
    Integer id;
    String name;
    Tier tier;
    List<Order> orders = new ArrayList<>();
  }

  /**
   * customer is a plain field, so it stays null unless the customer is joined and mapped.
   */
  static class Order {
    Integer id;
    String item;
    Customer customer;
  }

  /**
   * Keyed by sku and currency together, so one sku can have a row per currency.
   */
  static class Price {
    String sku;
    String currency;
    Integer amount;
  }

  /**
   * Only forwards its arguments to DefaultRepository, giving the tests one repository per mapped
   * type.
   */
  static class Repo<T> extends DefaultRepository<T> {
    Repo(Class<T> type, Schema schema, SQLTemplate sqlTemplate) {
      super(type, schema, sqlTemplate);
    }
  }

  private SQLTemplate sql;
  private Repo<Customer> customers;
  private Repo<Order> orders;
  private Repo<Price> prices;
  /**
   * ann owns all three orders written in setUp, and bob owns none until a test adds one.
   */
  private Customer ann;
  private Customer bob;

  @BeforeEach
  void setUp() {
    JdbcDataSource dataSource = new JdbcDataSource();
    // A random name gives each test its own empty database. DB_CLOSE_DELAY=-1 keeps an H2
    // in-memory database alive while no connection is open. DATABASE_TO_LOWER=TRUE turns unquoted
    // identifiers to lower case, like the names given to the schema below.
    dataSource.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
    sql = new SQLTemplate(dataSource);
    for (String ddl : new String[]{"create schema shop",
        "create table shop.customer (id int primary key, name varchar(20), tier varchar(10))",
        "create table shop.orders (id int primary key, item varchar(20), customer_id int)",
        "create table shop.price (sku varchar(10), currency varchar(3), amount int, primary key (sku, currency))"}) {
      sql.execute(SQLStatement.sql(ddl));
    }

    // Named shop, so the mapped tables are qualified as shop.customer and so on, matching the DDL.
    Schema schema = SchemaBuilder.schema("shop");
    // tier is written with Tier::name and read back with Tier.valueOf. The one-to-many has no
    // getter and pairs owner column id with target column customer_id, so its left join reads:
    // left join shop.orders on shop.customer.id = shop.orders.customer_id.
    schema.add(SchemaBuilder.table("customer", Customer.class)
        .constructor(key -> new Customer())
        .primaryKey("id", (Customer c) -> c.id, (c, id) -> c.id = id)
        .column("name", c -> c.name, (c, name) -> c.name = name)
        .column("tier", c -> c.tier, (c, tier) -> c.tier = tier, (String it) -> Tier.valueOf(it), Tier::name)
        .oneToMany(Order.class, new PropertyBinding<>(null, (c, o) -> c.orders.add(o)), Pair.cons("id", "customer_id")));
    // The many-to-one getter supplies the customer that customer_id is written from, which
    // createWrites... checks. Its setter links a loaded order back to its owner.
    schema.add(SchemaBuilder.table("orders", Order.class)
        .constructor(key -> new Order())
        .primaryKey(SchemaBuilder.col("id", (Order o) -> o.id, (o, id) -> o.id = id))
        .column("item", o -> o.item, (o, item) -> o.item = item)
        .manyToOne(Customer.class, new PropertyBinding<>(o -> o.customer, (o, c) -> o.customer = c),
            Pair.cons("customer_id", "id")));
    // Two primaryKey calls make sku and currency one key of two columns, which
    // twoColumnKeysFindAndSaveTheirOwnRow relies on.
    schema.add(SchemaBuilder.table("price", Price.class)
        .constructor(key -> new Price())
        .primaryKey("sku", (Price p) -> p.sku, (p, sku) -> p.sku = sku)
        .primaryKey("currency", (Price p) -> p.currency, (p, currency) -> p.currency = currency)
        .column("amount", p -> p.amount, (p, amount) -> p.amount = amount));
    customers = new Repo<>(Customer.class, schema, sql);
    orders = new Repo<>(Order.class, schema, sql);
    prices = new Repo<>(Price.class, schema, sql);

    ann = customer(1, "Ann", Tier.GOLD);
    bob = customer(2, "Bob", Tier.SILVER);
    // Writes orders 1 to 3, with items item1 to item3, all pointing at ann.
    for (int id = 1; id <= 3; id++) {
      Order order = new Order();
      order.id = id;
      order.item = "item" + id;
      order.customer = ann;
      orders.create(order);
    }
  }

  private Customer customer(int id, String name, Tier tier) {
    Customer customer = new Customer();
    customer.id = id;
    customer.name = name;
    customer.tier = tier;
    // create returns the number of inserted rows, one per call.
    assertEquals(1, customers.create(customer));
    return customer;
  }

  /**
   * Reads the first column of every row of a raw query, so tests can check stored values without
   * going through the mapping.
   */
  private List<Object> column(String query) {
    return sql.stream(SQLStatement.sql(query), rs -> SQLUtils.getColumn(rs, 1))
              .collect(Collectors.toList());
  }

  /**
   * GOLD and SILVER show the enum stored by name. A customer_id of 1 on every order shows the
   * foreign key taken from the id of the order's customer.
   */
  @Test
  void createWritesConvertedColumnsAndForeignKeysFromRelatedObjects() {
    assertEquals(List.of("GOLD", "SILVER"), column("select tier from shop.customer order by id"));
    assertEquals(List.of(1, 1, 1), column("select customer_id from shop.orders order by id"));
  }

  @Test
  void saveUpdatesOnlyTheRowOfItsKey() {
    // save finds Bob's row by its key, so Ann's name stays as it was and exactly one row is
    // updated.
    bob.name = "Robert";
    assertEquals(1, customers.save(bob));
    assertEquals(List.of("Ann", "Robert"), column("select name from shop.customer order by id"));
  }

  @Test
  void getMapsTheObjectAloneOrWithAllItsChildren() {
    // With 1 the orders stay empty. With 2 the three orders are joined, and each one points back
    // at the very customer returned, not at another instance.
    Customer alone = customers.get(Key.of(1), 1).orElseThrow();
    assertEquals("Ann", alone.name);
    assertEquals(Tier.GOLD, alone.tier);
    assertTrue(alone.orders.isEmpty());

    Customer full = customers.get(Key.of(1), 2).orElseThrow();
    assertEquals(List.of("item1", "item2", "item3"), full.orders.stream().map(o -> o.item).collect(Collectors.toList()));
    full.orders.forEach(o -> assertSame(full, o.customer));

    // Bob has no orders, so his list stays empty. An unknown key gives an empty Optional rather
    // than an error.
    assertTrue(customers.get(Key.of(2), 2).orElseThrow().orders.isEmpty());
    assertFalse(customers.get(Key.of(9), 2).isPresent());
  }

  @Test
  void twoColumnKeysFindAndSaveTheirOwnRow() {
    for (String currency : new String[]{"EUR", "USD"}) {
      Price price = new Price();
      price.sku = "A1";
      price.currency = currency;
      // Both amounts are 3, the length of EUR and of USD. The later check that EUR still holds 3
      // therefore shows that updating USD to 42 left the other A1 row alone.
      price.amount = currency.length();
      prices.create(price);
    }
    Price usd = prices.get(Key.of("sku", "A1", "currency", "USD"), 1).orElseThrow();
    usd.amount = 42;
    assertEquals(1, prices.save(usd));

    assertEquals(42, prices.get(Key.of("sku", "A1", "currency", "USD"), 1).orElseThrow().amount);
    assertEquals(3, prices.get(Key.of("sku", "A1", "currency", "EUR"), 1).orElseThrow().amount);
  }

  @Test
  void aTableOfKeyColumnsAloneIsCreatedAndFound() {
    sql.execute(SQLStatement.sql("create table shop.tag (name varchar(10) primary key)"));
    Schema schema = SchemaBuilder.schema("shop");
    // A schema of its own maps Price to a table whose only column is its key, so create and get
    // must work with no other columns.
    schema.add(SchemaBuilder.table("tag", Price.class)
        .constructor(key -> new Price())
        .primaryKey("name", (Price p) -> p.sku, (p, sku) -> p.sku = sku));
    Repo<Price> tags = new Repo<>(Price.class, schema, sql);
    Price tag = new Price();
    tag.sku = "new";
    assertEquals(1, tags.create(tag));
    assertEquals("new", tags.get(Key.of("name", "new"), 1).orElseThrow().sku);
  }

  @Test
  void findAllGivesEachObjectOnce() {
    // Ann's three orders give three joined rows for her, yet she appears once and holds all three
    // orders.
    List<Customer> all = customers.findAll(2).collect(Collectors.toList());
    assertEquals(List.of("Ann", "Bob"), all.stream().map(c -> c.name).collect(Collectors.toList()));
    assertEquals(3, all.get(0).orders.size());

    // the many-to-one target is not joined: the orders come without their customer
    List<Order> alone = orders.findAll(1).collect(Collectors.toList());
    assertEquals(3, alone.size());
    assertTrue(alone.stream().allMatch(o -> o.customer == null));
  }

  @Test
  void findSetsTheJoinedManyToOneTarget() {
    // Cid is GOLD but has no orders, and order 4 belongs to Bob, who is SILVER. The inner join
    // filtered on GOLD therefore gives exactly Ann's three orders.
    customer(3, "Cid", Tier.GOLD);
    Order other = new Order();
    other.id = 4;
    other.customer = bob;
    orders.create(other);

    List<Order> found = orders.find(SQLStatement.sql("select shop.orders.*, shop.customer.* from shop.orders"
        + " join shop.customer on shop.orders.customer_id = shop.customer.id where shop.customer.tier = ?")
        .bind("GOLD")).collect(Collectors.toList());

    assertEquals(3, found.size());
    found.forEach(o -> assertEquals("Ann", o.customer.name));
    // The first and third orders share one Customer instance rather than getting one per row.
    assertSame(found.get(0).customer, found.get(2).customer);
  }

  @Test
  void rowsJoinedToAnUnrelatedRecordAreRefused() {
    // The cross join pairs every order with every customer. Sorting by customer id descending puts
    // Bob first, whose id does not match the orders' customer_id of 1. count drains the stream so
    // that the rows are read inside assertThrows.
    assertThrows(IllegalStateException.class, () -> orders.find(SQLStatement.sql(
        "select shop.orders.*, shop.customer.* from shop.orders cross join shop.customer order by shop.customer.id desc"))
        .count());
  }

  @Test
  void aRepositoryForATypeTheSchemaLacksFails() {
    // The empty schema has no mapping for String, so constructing the repository already fails.
    IllegalStateException e = assertThrows(IllegalStateException.class,
        () -> new Repo<>(String.class, SchemaBuilder.schema("shop"), sql));
    assertEquals("no definition for class java.lang.String is registered in the schema", e.getMessage());
  }
}
