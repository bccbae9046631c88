#!/usr/bin/env python3
"""Stand-in for the shop's web API, which can't be had here: enough of it to run the app against.

Usage: python3 stubs/shop_api.py [PORT] [DATA_FILE]   (defaults: 8080 and stubs/tickets.json)

Listens on 127.0.0.1 only. The data file holds the ordered stages, each with its three colours
(the last one is FINISH), and the tickets, each at its current stage. They are kept in memory,
changed by the calls below and never written back. The push service behind the notification
call is not rebuilt: the notification it would send is printed.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'tickets.json')) as f:
    data = json.load(f)
stages = [stage['Stage'] for stage in data['stages']]
COLOURS = ('TicketBackgroundColor', 'TicketGoneColor', 'TicketButtonColor')


def shown(ticket):
    """The ticket as the app reads it: its fields, its stage's colours, its next stage and status."""
    i = stages.index(ticket['Stage'])
    fields = {key: value for key, value in ticket.items() if key != 'Stage'}
    fields.update({key: data['stages'][i][key] for key in COLOURS})
    fields['TicketNextStage'] = stages[min(i + 1, len(stages) - 1)]
    fields['OrderStatus'] = 'deactive' if i == len(stages) - 1 else 'active'
    return fields


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        payload = json.dumps(body).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        if self.path.endswith('/api/Ticket/GetTickets/'):
            self.answer({'Message': 'Success', 'Data': [shown(ticket) for ticket in data['tickets']]})
        else:
            self.send_error(404)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        form = {key: values[0] for key, values in parse_qs(self.rfile.read(length).decode()).items()}
        if self.path.endswith('/api/Ticket/UpdateTicketStage/'):
            ticket = next((t for t in data['tickets'] if t['TicketID'] == form.get('TicketID')), None)
            if ticket is None:
                self.answer({'Message': 'Unknown ticket'})
            elif ticket['Stage'] == stages[-1] or form.get('TicketStage') != shown(ticket)['TicketNextStage']:
                self.answer({'Message': 'Not the ticket\'s next stage'})
            else:
                ticket['Stage'] = form['TicketStage']
                fields = shown(ticket)
                keys = ('TicketNextStage',) + COLOURS + ('OrderStatus', 'EmployeeID')
                self.answer({'Message': 'Success', 'Data': {key: fields[key] for key in keys}})
        elif self.path.endswith('/api/Notification/TicketStageUpdateNotification/'):
            print(f"notification to employee {form.get('EmployeeID')}: ticket {form.get('TicketID')} has a new stage",
                  flush=True)
            self.answer({'Message': 'Success'})
        else:
            self.send_error(404)


print(f'shop API stand-in on http://127.0.0.1:{port}', flush=True)
HTTPServer(('127.0.0.1', port), Handler).serve_forever()
