// Stand-in for the Raltania payments backend (the HTTP API of RaltaniaApi), which can't be had here.
// Gateways, GST and products come from the settings file; orders and subscriptions live in memory.
// It is billing: nothing is ever paid here (Play purchases don't verify, checkout pages return as
// not paid) unless a test marks an order paid with POST /test/orders/<id>/pay.
const crypto = require('crypto');

module.exports = function backend(settings) {
    const orders = new Map();
    const gateways = settings.gateways || {};
    const products = settings.products || [];
    const newId = (prefix) => `${prefix}_${crypto.randomBytes(6).toString('hex')}`;

    function send(res, status, body, headers) {
        res.writeHead(status, Object.assign({ 'Content-Type': 'application/json' }, headers));
        res.end(typeof body === 'string' ? body : JSON.stringify(body));
    }

    function gatewayError(id) {
        return gateways[id] && gateways[id].enabled ? null : `Gateway ${id} is not enabled`;
    }

    function checkoutUrl(req, order) {
        return `http://${req.headers.host}/checkout/${order.id}`;
    }

    const routes = [
        ['GET', /^\/projects\/[^/]+\/gateways$/, () => {
            const enabled = Object.keys(gateways).filter((id) => gateways[id].enabled);
            return [200, {
                gateways: enabled,
                gst_enabled: !!settings.gst_enabled,
                gst_rate: settings.gst_rate,
                gateways_config: enabled.filter((id) => 'gst_enabled' in gateways[id]).map((id) => ({
                    gateway: id, gst_enabled: gateways[id].gst_enabled, gst_rate: gateways[id].gst_rate || 0,
                })),
            }];
        }],
        ['POST', /^\/projects\/[^/]+\/orders$/, (req, body) => {
            const error = !(body.amount > 0) ? 'Amount must be greater than zero' : gatewayError(body.gateway_id);
            if (error) return [400, { message: error }];
            const gateway = gateways[body.gateway_id];
            const order = { id: newId('order'), gateway: body.gateway_id, amount: body.amount, status: 'created', verify_calls: 0 };
            orders.set(order.id, order);
            return [200, {
                order_id: order.id,
                key_id: gateway.key_id || null,
                amount: order.amount,
                payment_session_id: body.gateway_id === 'cashfree' ? newId('session') : null,
                // The SDK checks out razorpay and cashfree itself and every other gateway on a web page,
                // unless the gateway's settings say "checkout_page": false (an order with no page)
                payment_url: ['razorpay', 'cashfree'].includes(body.gateway_id) || gateway.checkout_page === false
                    ? null : checkoutUrl(req, order),
            }];
        }],
        ['POST', /^\/projects\/[^/]+\/purchases\/verify$/, () => [200, { success: false, transaction_id: null }]],
        ['POST', /^\/projects\/[^/]+\/subscriptions$/, (req, body) => {
            const product = products.find((p) => p.id === body.productId);
            if (!product) return [404, { message: `Unknown product ${body.productId}` }];
            const error = gatewayError(body.gateway);
            if (error) return [400, { message: error }];
            const order = { id: newId('sub'), gateway: body.gateway, amount: product.price, status: 'created', verify_calls: 0 };
            orders.set(order.id, order);
            return [200, { short_url: checkoutUrl(req, order) }];
        }],
        ['GET', /^\/projects\/[^/]+\/products$/, (req, body, url) => {
            const activeOnly = url.searchParams.get('active') === 'true';
            return [200, products.filter((p) => !activeOnly || p.active)
                .map(({ id, name, price, currency }) => ({ id, name, price, currency }))];
        }],
        ['GET', /^\/verify\/cashfree$/, (req, body, url) => {
            const order = orders.get(url.searchParams.get('order_id'));
            if (!order) return [404, { message: 'Unknown order' }];
            order.verify_calls++;
            return [200, { order_id: order.id, order_status: order.status === 'paid' ? 'PAID' : 'ACTIVE' }];
        }],
        // The checkout page: nobody can pay here, so it sends the browser straight back to the
        // return address with the order's state.
        ['GET', /^\/checkout\/([^/]+)$/, (req, body, url, id) => {
            const order = orders.get(id);
            if (!order) return [404, { message: 'Unknown order' }];
            const paid = order.status === 'paid';
            const back = `http://${req.headers.host}/payment/return?order_id=${order.id}&status=${paid ? 'paid' : 'unpaid'}`
                + (paid ? `&transaction_id=${order.transaction_id}` : '');
            return [302, '', { Location: back }];
        }],
        ['GET', /^\/payment\/return$/, (req, body, url) => [200,
            `<p>Payment ${url.searchParams.get('status') === 'paid' ? 'done' : 'not done'}. You can close this page.</p>`,
            { 'Content-Type': 'text/html' }]],
        // Test-only: a test marks an order paid, or reads it back.
        ['POST', /^\/test\/orders\/([^/]+)\/pay$/, (req, body, url, id) => {
            const order = orders.get(id);
            if (!order) return [404, { message: 'Unknown order' }];
            Object.assign(order, { status: 'paid', transaction_id: newId('txn') });
            return [200, order];
        }],
        ['GET', /^\/test\/orders\/([^/]+)$/, (req, body, url, id) =>
            orders.has(id) ? [200, orders.get(id)] : [404, { message: 'Unknown order' }]],
    ];

    return (req, res) => {
        let raw = '';
        req.on('data', (chunk) => { raw += chunk; });
        req.on('end', () => {
            const url = new URL(req.url, 'http://127.0.0.1');
            let body = {};
            try {
                body = raw ? JSON.parse(raw) : {};
            } catch (e) {
                return send(res, 400, { message: 'Malformed JSON' });
            }
            for (const [method, path, handle] of routes) {
                const match = req.method === method && path.exec(url.pathname);
                if (match) return send(res, ...handle(req, body, url, match[1]));
            }
            send(res, 404, { message: 'Not found' });
        });
    };
};
