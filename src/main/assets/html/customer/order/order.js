// Shared by the order pages: the order number that the URL carries, and a new order kept for the order list.
var orderNo = (location.search.match(/orderNo=([^&]*)/) || [])[1];

function submitOrder() {
  var newOrderNo = String(new Date().getTime());
  var orders = JSON.parse(localStorage.orders || '[]');
  orders.push(newOrderNo);
  localStorage.orders = JSON.stringify(orders);
  location.href = 'order_ok.html?orderNo=' + newOrderNo;
}

function showOrderNo() {
  document.getElementById('orderNo').textContent = orderNo;
}
